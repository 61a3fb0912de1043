package org.pritador.tethysl.dsl.parsing

import fastparse.NoWhitespace._
import fastparse._
import org.pritador.tethysl.dsl.ast.Terminal

/**
 * With NoWhitespace, every gap must be matched explicitly. Each terminal keeps its leading
 * whitespace and comments (preWs) and its same-line trailing text (postWS) as strings, so the
 * matched text is retained. postWS takes at most one line end, so comments on later lines go to
 * the next terminal's preWs.
 */
object ws {

  /**
   * A parser combinator element that matches a keyword lexeme, and includes any whitespace following the lexeme.
   */
  def keyword[_:P](lexeme: String): P[Terminal] = (preWs ~ Index  ~ lexeme.! ~ !lx.idChar ~ postWS).map(Terminal.tupled)

  /**
   * A parser combinator element that matches the lexeme parser combinator element provided, and includes any
   * whitespace following the lexeme.
   */
  def terminal[_:P](lexeme: () => P[String]): P[Terminal] = (preWs ~ Index ~ lexeme() ~ postWS).map(Terminal.tupled)

  /**
   * A parser combinator element that matches spaces or comments, zero or more times.
   */
  def preWs[_:P]: P[String] = (spaces1 | commentSpaces).rep.map(_.mkString(""))

  /**
   * A parser combinator element that matches zero or more spaces on the same line, followed by line's end, the
   * beginning of a line comment or the end of the input.
   *
   * If an expected comment is matched, it is consumed; otherwise only the end of input or the end of line (or more
   * accurately, EOL whitespace) are consumed.
   */
  private def postWS[_:P]: P[String] = &(spacesAndEolOrEnd) ~ spacesAndEolOrEnd | &(spacesAndComment) ~ spacesAndComment | Pass("")

  /**
   * A parser combinator element that matches zero or more spaces or tabs, followed by line's end or the end of input.
   */
  private def spacesAndEolOrEnd[_:P]: P[String] = (CharIn(" \t").rep.! ~ (nl | end)).map{ case (s, n) => s.mkString + n }

  /**
   * A parser combinator element that matches zero or more spaces or tabs, followed by a comment.
   */
  private def spacesAndComment[_:P]: P[String] = (CharIn(" \t").rep.! ~ comment1).map { case (s, c) => s + c }

  /**
   * A parser combinator element that matches a single space, tab or line end.
   */
  private def space[_:P]: P[String] = CharIn(" \t\n").!

  /**
   * A parser combinator element that matches one or more spaces or line ends.
   */
  private def spaces1[_:P]: P[String] = space.rep(1).!

  /**
   * A parser combinator element that matches zero or more spaces or line ends.
   */
  private def spaces0[_:P]: P[String] = space.rep.!

  /**
   * A parser combinator element that matches a line end (Unix-style).
   */
  private def nl[_:P]: P[String] = "\n".!

  /**
   * A parser combinator element that matches the end of the input.
   */
  private def end[_:P]: P[String] = End.map(_ => "")

  /**
   * A parser combinator element that matches a line end followed by zero or more spaces.
   */
  private def nlSpaces0[_:P]: P[String] = ("\n" ~ spaces0).map{ s => "\n" + s }

  /**
   * A parser combinator element that matches a comment that will be terminated either by a line end followed by
   * optional space or the end of the input.
   */
  private def commentSpaces[_:P]: P[String] = ("#" ~ CharsWhile(_ != '\n', 0).! ~ (nlSpaces0 | end)).map {
    // The captured body excludes the "#", so it is prepended again to keep the source text intact.
    // For example, "# hi\n  x" yields "#" + " hi" + "\n  ", leaving x unconsumed. At end of input
    // the suffix is "". Because spaces0 also matches line ends, any blank lines after the comment
    // are absorbed here.
    case (c, s) => "#" + c + s
  }

  /**
   * A parser combinator element that matches the beginning of a line comment, and the comment's body, but not the
   * terminating line end or end of input characters.
   */
  private def comment0[_:P]: P[String] = ("#" ~ CharsWhile(_ != '\n', 0).!).map(c => "#" + c)

  /**
   * A parser combinator element that matches a line comment ultimately terminated by a line end or end of input.
   */
  private def comment1[_:P]: P[String] = (comment0 ~ (nl | end)).map { case (c, s) => c + s }
}

package org.pritador.tethysl.core.parsing

import fastparse._
import NoWhitespace._
import org.pritador.tethysl.core.parsing.ast.Terminal

object ws {

  /**
   * Captures leading whitespace/newlines along with an indentation
   */
  def keyword[T: P](lexeme: String): P[Terminal] =
    (preWs ~ Index ~ lexeme.! ~ !lx.idChar ~ postWS).map(Terminal.tupled)

  /**
   * Captures leading whitespace/newlines plus a supplied lexeme. Important: the lexeme is passed
   * as a function so it can be combined with other rules
   */
  def terminal[T: P](lexeme: () => P[String]): P[Terminal] =
    (preWs ~ Index ~ lexeme() ~ postWS).map(Terminal.tupled)

  /**
   * Captures trailing whitespace/comments ... anything that comes after the last newline.
   * Use this ONLY at the end of the total parser
   */
  def endWs[T: P]: P[String] = preWs

  /**
   * Parses and retains newlines, comments, etc that appear before a terminal
   */
  private def preWs[T: P]: P[String] = (spaces1 | commentSpaces).rep.map(_.mkString)

  /**
   * Parses and retains spaces or a comment that are located before the next newline
   */
  private def postWS[T: P]: P[String] = &(spacesAndEolOrEnd) ~ spacesAndEolOrEnd | &(spacesAndComment) ~ spacesAndComment | Pass("")

  /**
   * At end of input the newline part is empty, so only the trailing spaces are kept.
   */
  private def spacesAndEolOrEnd[T: P]: P[String] = (CharIn(" \t").rep.! ~ (nl | end)).map {
    case (s, n) => s.mkString + n
  }

  private def spacesAndComment[T: P]: P[String] = (CharIn(" \t").rep.! ~ comment1).map {
    case (s, c) => s + c
  }

  // -- Basic mostly whitespace rules ----
  // These should NEVER be directly used by any other parser!
  private def space[T: P]: P[String] = CharIn(" \t\n").!

  /**
   * This needs at least one character so that the repeat in preWs always consumes input and cannot
   * loop on an empty match.
   */
  private def spaces1[T: P]: P[String] = space.rep(1).!

  private def spaces0[T: P]: P[String] = space.rep(0).!

  private def nl[T: P]: P[String] = "\n".!

  private def end[T: P]: P[String] = End.map(_ => "")

  /**
   * The literal newline is not captured, so it is added back here; "\n  " yields "\n" + "  ".
   */
  private def nlSpaces0[T: P]: P[String] = ("\n" ~ spaces0).map(s => "\n" + s)

  // TODO rewrite to capture all newlines
  private def commentSpaces[T: P]: P[String] =
    ("#" ~ CharsWhile(_ != '\n', 0).! ~ (nlSpaces0 | end)).map {
      // The "#" is matched but not captured, so it is restored here to keep the source text
      // intact.
      case (c, s) => "#" + c + s
    }

  private def comment0[T: P]: P[String] = ("#" ~ CharsWhile(_ != '\n', 0).!).map("#" + _)

  /**
   * The end alternative lets a final comment with no newline still match, adding "".
   */
  private def comment1[T: P]: P[String] = (comment0 ~ (nl | end)).map {
    case (c, s) => c + s
  }

}

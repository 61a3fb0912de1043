package org.pritador.tethysl.shared

import org.pritador.tethysl.core.Position
import org.pritador.tethysl.core.parsing.ast.Terminal
import fansi.Str
import collection.mutable

object utl {

  /**
   * The extension is added only when it is not already the suffix, so "a.tl" with ".tl" stays
   * "a.tl".
   */
  def addExtension(filename: String, ext: String): String = if (filename.endsWith(ext)) filename else filename + ext

  def replaceExtension(filename: String, ext: String): String = removeExtension(filename) + ext

  /**
   * Removes the last dot and everything after it, so "a.b.c" becomes "a.b"; a name with no dot is
   * returned unchanged.
   */
  def removeExtension(filename: String): String = filename.replaceFirst("\\.[^.]*$", "")

  def noLeadingTrailingEmptyLines(s: String, trimLeading: Boolean = false): String = {
    // The Int.MaxValue limit keeps trailing empty strings, which a plain split drops, so trailing
    // blank lines are actually seen and removed.
    var a = s.split("\n", Int.MaxValue)
    a     = a.dropWhile(_.trim().isEmpty)
    a     = a.reverse.dropWhile(_.trim().isEmpty).reverse
    a     = a.map(trimEnd)
    if (trimLeading) a = a.map(trimBegin)
    a.mkString("\n")
  }

  def noTrailingEmptyLines(s: String): String = {
    val lines = s.split("\n", Int.MaxValue).reverse.dropWhile(_.trim().isEmpty).reverse
    // If every line is blank, the result is the empty string.
    lines.nonEmpty match {
      case true  => lines.map(trimEnd).mkString("\n")
      case false => ""
    }
  }

  // Remove any trailing or leading empty lines. Then compute
  // the whitespace in front of the least indented line and remove that much
  // whitespace from all lines. This allows indenting of a multi-line string
  // to match the code that contains it without affecting its final form.
  def formatFreeContents(d: String): String = {
    var lines = d.split("\n")
    lines   = lines.dropWhile(_.trim.isEmpty)
    lines   = lines.reverse.dropWhile(_.trim().isEmpty).reverse
    lines.nonEmpty match {
      case true =>
        val leadingSpaces      = lines.filterNot(_.trim().isEmpty).map(_.takeWhile(c => c.isSpaceChar))
        // Blank lines are excluded, and isSpaceChar does not count tabs. For example, lines
        // indented by 4 and 2 spaces share "  ", which is stripped from each line.
        val commonLeadingSpace = leadingSpaces.minBy(_.length)
        val newLines           = lines.map(_.replaceAll("^" + commonLeadingSpace, ""))
        newLines.mkString("\n")
      case false => ""
    }
  }

  def trimEnds(s: String): String   = s.split("\n", Int.MaxValue).map(trimEnd).mkString("\n")
  def trimEnd(s: String): String   = s.replaceFirst("\\s*$", "")
  def trimBegin(s: String): String = s.replaceFirst("^\\s+", "")

  def splitParentPath(path: String): (String, String) = {
    // path=a/b/c  ----> ("a/b", "c")
    assert(path.trim.nonEmpty)
    val parts      = path.trim.split("/")
    // A path without a slash yields ("", path).
    val parentPath = parts.take(parts.length - 1).mkString("/")
    val simpleName = parts.last
    (parentPath, simpleName)
  }

  /**
   * Removes at most one double quote at each end, and each end is handled independently.
   */
  def unquote(s: String): String = s.replaceAll("^\"|\"$", "")

  def unquoteTriple(s: String): String = {
    // Either kind of triple delimiter is removed at each end independently, so the two ends need
    // not match.
    s.replaceFirst("^('''|\"\"\")", "").replaceFirst("('''|\"\"\")$", "")
  }

  def debugTerminal(tl: Terminal): Unit = {
    val token = tl.preWs + tl.lexeme + tl.postWs
    scribe.debug("<" + escapeString(token) + ">\n")
  }

  def escapeString(s: String): String =
      // A newline becomes a literal \n followed by a real newline, so the line layout survives.
      // Spaces become underscores.
      s.replaceAll("\n", "\\\\n\n").replaceAll("\t", "\\\\t").replace(' ', '_')

  var printTodosFixmes                       = true
  /**
   * Keys are the full coloured text, including file:line, so the same message from two call sites
   * prints twice.
   */
  private val printedTodos: mutable.Set[Str] = mutable.Set()

  def todo(s: String)(implicit f: sourcecode.File, l: sourcecode.Line): Unit = {
    if (printTodosFixmes) printCond(colored("TODO: " + s, fansi.Color.Yellow), printedTodos)
  }

  private val printedFixmes: mutable.Set[Str] = mutable.Set()

  def fixme(s: String)(implicit f: sourcecode.File, l: sourcecode.Line): Unit = {
    if (printTodosFixmes) printCond(colored("FIXME: " + s, fansi.Color.Red), printedFixmes)
  }

  // Prints each distinct message only once.
  private def printCond(str: Str, set: mutable.Set[Str]): Unit = {
    if (!set.contains(str)) {
      println(str)
      set += str
    }
  }

  private val isJvm = true

  def printlnYellow(s: String): Unit = {
    println(if (isJvm) fansi.Color.Yellow(s) else s)
  }

  def printlnRed(s: String): Unit = {
    println(if (isJvm) fansi.Color.Red(s) else s)
  }

  private def colored(s: String, c: fansi.EscapeAttr)(implicit
      f: sourcecode.File,
      l: sourcecode.Line
  ): fansi.Str = {
    // Keeps only the file name after the last '/'.
    val fn = f.value.substring(f.value.lastIndexOf('/') + 1)
    val r  = s"$fn:${l.value}: $s"
    if (isJvm) c(r) else r
  }

  def computeIndexFromPosition(input: String, line: Int, col: Int): Int = {
    if (line < 1 || col < 1) return -1

    var index     = 0
    var lineCount = 1
    var nlIndex   = 0
    while (lineCount < line && nlIndex >= 0) {
      nlIndex = input.indexOf('\n', index)
      if (nlIndex >= 0) {
        index = nlIndex + 1
        lineCount += 1
      }
    }

    if (lineCount == line) {
      val nextLineIndex = input.indexOf('\n', index)
      val maxCol =
        // No newline after this line means it is the last line, which runs to the end of the
        // input.
        if (nextLineIndex >= index) nextLineIndex - index else input.length - index

      index + math.min(col - 1, maxCol)
    } else -1
  }

  def computePositionFromIndex(input: String, index: Int): Position = {
    // The text up to and including the index is taken, so the column is 1-based. In "ab\ncd",
    // index 3 gives (2,1). An index on a newline stays on its line: "ab\n" gives (1,3). Empty
    // input gives (0,0).
    val lines = input.take(1 + index).linesIterator.toVector
    val line  = lines.length
    val col   = lines.lastOption.map(_.length).getOrElse(0)
    Position(line, col)
  }

}

/*
 * Represents the outcome of parsing or compiling a TethysL source, and renders failures as
 * readable error reports. A result is either a success (parse-only, or a full compile that also
 * carries name resolution, validation info and XML) or a CompileResultFailure. A failure holds
 * where the error is and what was expected or found, and may hold a nested failure. renderFailure
 * builds a header, then calls markFragment for a source excerpt with a caret under the offending
 * lexeme, then adds the detail lines and any nested failure indented beneath.
 */
package org.pritador.tethysl.core

import argonaut.Argonaut._
import argonaut.CodecJson
import fansi.Color
import org.pritador.tethysl.core.dsl.{AstValidationInfo, NameResolver, TethysLSource}
import org.pritador.tethysl.core.parsing.ast.TethysLTopLevel

import scala.collection.mutable.ArrayBuffer

/**
 * Sealed, so the only variants are the two success case classes below and CompileResultFailure;
 * callers can branch on isFailure or match exhaustively.
 */
sealed trait CompileResult {
  val isFailure: Boolean
}

sealed trait ParseResultSuccessBase extends CompileResult {
  val topLevel: TethysLTopLevel
  val isFailure = false
}

case class ParseResultSuccess(topLevel: TethysLTopLevel)                                                extends ParseResultSuccessBase
/**
 * Carries everything ParseResultSuccess does, plus the compile outputs, so it also counts as a
 * parse success.
 */
case class CompileResultSuccess(topLevel: TethysLTopLevel, nr: NameResolver, info: AstValidationInfo, xml: String) extends ParseResultSuccessBase

object Position {
  implicit def PositionCodecJson: CodecJson[Position] =
    // Encodes a Position as a JSON object with the keys "line" and "col".
    casecodec2(Position.apply, p => Some(Tuple.fromProductTyped(p)))("line", "col")
}
case class Position(line: Int, col: Int)

case class CompileResultFailure(
    errCode: String = "",
    tethysLSource: TethysLSource,
    isSyntax: Boolean,
    position: Position,
    expected: String,
    found: String,
    lexeme: String,
    msg: String,
    expectedList: Seq[String] = Seq.empty,
    topLevel: Option[TethysLTopLevel] = None,
    nested: Option[CompileResultFailure] = None
) extends CompileResult {

  val isFailure = true

  override def toString: String =
    s"""CompileResultFailure(
       |  errCode='$errCode',
       |  filename=${tethysLSource.filename},
       |  isSyntax=$isSyntax,
       |  position=$position,
       |  expected='$expected',
       |  found='$found',
       |  lexeme='$lexeme',
       |  msg='$msg',
       |  expectedList=$expectedList
       |  nested=$nested
       |)""".stripMargin

  def renderFailure(colored: Boolean = true, contextLines: Int = 0): String = {
    def red(s: String): String = if (colored) Color.Red(s).render else s

    val markedFragment = markFragment(colored, contextLines)

    val out = ArrayBuffer.empty[String]
    if (found.nonEmpty) {
      out += found
    }
    if (expected.nonEmpty) {
      out += s"Expected: $expected"
    }
    if (msg.nonEmpty) {
      // msg is skipped when it equals found, because found was already added as the first detail
      // line.
      if (msg != found) {
        out += s"msg: $msg"
      }
    }
    if (expectedList.nonEmpty) {
      out += "One of the following is possible:"
      out += expectedList.mkString("  ", "\n  ", "")
    }
    val anyNested =
      // The nested failure is rendered with the default contextLines of 0, and each of its lines
      // is indented four spaces.
      nested
        .map(n => n.renderFailure(colored).split("\n").toList.mkString("    ", "\n    ", ""))
        .getOrElse("")

    val err      = red(if (isSyntax) "Syntax error" else "Error")
    val errCode  = if (this.errCode.nonEmpty) s" ${this.errCode}" else ""
    s"${err}:${errCode}\n$markedFragment\n${out.mkString("\n")}\n${anyNested}"
  }

  private def markFragment(colored: Boolean = true, contextLines: Int): String = {
    val sourcePath  = Missions.instance.resolveMissionPath(tethysLSource.filename)
    // The Int.MaxValue limit keeps trailing empty strings, so a text ending in a newline still
    // yields a final empty line that position.line can point at.
    val sourceLines = tethysLSource.text.split("\n", Int.MaxValue)
    val line        = position.line
    val col         = position.col

    val fragmentLines: ArrayBuffer[String] = ArrayBuffer.empty
    val marginContentWidth                 = 1 + line.toString.length

    def blue(s: String): String = if (colored) Color.Blue(s).render else s
    def red(s: String): String  = if (colored) Color.Red(s).render else s

    def addFilename(): Unit = {
      val left = (" " * marginContentWidth)
      val arrow = blue("-->")
      fragmentLines += s"${left}${arrow} ${sourcePath}:$line:$col"
    }

    def margin(m: Any = ""): String = {
      val mStr = cutil.padLeft(m.toString, marginContentWidth)
      blue(s"${mStr} |")
    }

    def addMarkLine(s: String = ""): Unit =
      fragmentLines += margin() + " " + s

    def addSourceLine(index: Int): Unit =
      if (0 <= index && index < sourceLines.length) {
        fragmentLines += margin(index + 1) + " " + sourceLines(index)
      }

    // the given line, preceded by up to contextLines lines before it
    def addContextLines(index: Int): Unit = {
      if (contextLines > 0) {
        for (i <- contextLines to 1 by -1) {
          addSourceLine(index - i)
        }
      }
      addSourceLine(index)
    }

    // caret marker under the lexeme, at least one character wide
    def marker(lexeme: String): String = {
      val m = "^" * math.max(1, lexeme.length)
      red(m)
    }

    addFilename()
    // The line is 1-based; at line 0 (an empty source) or past the last line, only the filename
    // header is shown.
    if (1 <= line && line <= sourceLines.length) {
      addMarkLine()
      addContextLines(line - 1)

      val lineString = sourceLines(line - 1)
      // The caret is drawn only if col falls inside the line; col 1 on an empty line gives no
      // caret.
      if (col <= lineString.length) {
        // Every character before the column becomes a space except tabs, which are kept so the
        // caret lines up however tabs are shown. For example, "\tab" with col 3 gives "\t " before
        // the caret.
        val spaces     = lineString.slice(0, col - 1).replaceAll("[^\t]", " ")
        val markString = spaces + marker(lexeme)
        addMarkLine(markString)
      }
    }

    fragmentLines.mkString("\n")
  }

}

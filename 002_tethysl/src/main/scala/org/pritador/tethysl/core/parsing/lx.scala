/*
 * Defines the fastparse lexical rules for identifiers, unit names, numbers and quoted strings.
 * Most identifier-like rules first reject a reserved word through Keyword, so "ifx" still parses
 * as an identifier but "if" does not. With NoWhitespace imported, no spaces are skipped between
 * pieces. Every public rule returns captured text, not decoded numbers.
 */
package org.pritador.tethysl.core.parsing

import fastparse.NoWhitespace._
import fastparse._

object lx {
  def string[T: P]: P[String]                        = P(letter.rep(1).!)
  def idChar[T: P]: P[String]                        = P((letter | digit | "_" | ".").!)
  def dollarId[T: P]: P[String]                      = P(("$" ~ (letter | "_").rep(1)).!)
  /**
   * After the first character, "." and "$" are also allowed, so "a.b$c" is captured as one
   * identifier.
   */
  def identifier[T: P]: P[String]                    = P((!Keyword ~ (letter | "_" | "$") ~ (letter | digit | "_" | "." | "$").rep).!)
  /**
   * A unit may also start with "%" or "1" and may contain "/" and "-", so "%" and "1/s" are both
   * accepted.
   */
  def unitName[T: P]: P[String]                      = P(
    (!Keyword ~ (letter | "%" | "1") ~ (letter | digit | "_" | "/" | "-").rep).!
  )
  def behaviorId[T: P]: P[String]                    = P(!Keyword ~ (letter | digit | "_" | ":").rep(1).!)
  def filename4insert[T: P]: P[String]               = P(!Keyword ~ (letter | digit | "_" | "/" | ".").rep(1).!)
  def longString[T: P]: P[String]                    = longString0(TDQ)
  private val TDQ: String                            = "\"\"\""
  // The delimiters are kept in the result
  private def longString0[T: P](delimiter: String): P[String] =
    P(delimiter ~~ longStringItem(delimiter).rep.! ~~ delimiter).map(s => s"$delimiter$s$delimiter")
  /**
   * A lone first quote character is consumed only where the full delimiter does not start, so one
   * or two quotes can sit in the body while three close it.
   */
  private def longStringItem[T: P](quote: String): P[Unit] = P(longStringChar(quote) | escapeSeq | !quote ~~ quote.take(1))
  private def escapeSeq[T: P]: P[Unit]                     = P("\\" ~~ AnyChar)
  // Any run of characters other than a backslash and the first character of the quote
  private def longStringChar[T: P](quote: String): P[Unit] = P(CharsWhile(c => !s"\\${quote(0)}".contains(c)))

  /**
   * Escapes are decoded, so the raw text \n becomes a real newline. An unescaped line break stops
   * otherChars, and the closing quote then fails.
   */
  def quotedId[T: P]: P[String]         = P("\"" ~~ piece.rep ~~ "\"").map(i => "\"" + i.mkString("") + "\"")
  def number[T: P]: P[String]           = P(actualNumber | nan)
  def digits[T: P]: P[String]           = P(digit.rep(1).!)
  private def lowercase[T: P]: P[String] = P(CharIn("a-z").!)
  private def uppercase[T: P]: P[String] = P(CharIn("A-Z").!)
  private def letter[T: P]: P[String]   = P(lowercase | uppercase)
  private def digit[T: P]: P[String]    = P(CharIn("0-9").!)
  private def dotDigits[T: P]           = P("." ~~ digits).map("." + _)
  private def digitsDot[T: P]: P[String] =
    P(digits ~~ dotDigits.?).map { case (d1, d2) => s"$d1${d2.getOrElse("")}" }
  /**
   * The lookahead sends ".5" to dotDigits and everything else to digitsDot. For "12." the dot
   * branch backtracks, giving "12" and leaving the dot unread.
   */
  private def digits2[T: P]: P[String]                      = P(&(".") ~~ dotDigits | digitsDot)
  private def actualNumber[T: P]: P[String]                 = P(("-" | "+").!.? ~~ digits2).map { case (sgn, d2) => s"${sgn.getOrElse("")}$d2" }
  /**
   * This matches "NaN" in any case, but "nanx" fails because an identifier character follows.
   */
  private def nan[T: P]                                     = P(IgnoreCase("nan").! ~ !idChar)
  private def piece[T: P]                                   = P(escapedChars | otherChars)
  private def otherChars[T: P]                              = P(CharsWhile(!"\n\\\"".contains(_)).!).map(_.mkString(""))
  private def escapedChars[T: P]: P[String]                 = P(escapedChar.rep(1)).map(_.mkString(""))
  private def escapedChar[T: P]: P[String]                  = {
    val m = Map(
      "b"  -> "\b",
      "t"  -> "\t",
      "n"  -> "\n",
      "f"  -> "\f",
      "r"  -> "\r",
      "'"  -> "\'",
      "\\" -> "\\",
      "\"" -> "\""
    )
    // The map turns the escape letter into its character, so backslash-t yields a tab.
    P("\\" ~~ CharIn("btnfr'\\\\\\\"").!).map(m)
  }
  // A reserved word not followed by further identifier characters
  private def Keyword[T: P]                                 = P(
    StringIn("abs", "aggregate", "and", "arguments", "assign", "behavior", "break", "call", "called", "customUri", "destination", "elapsed",
      "elapsed_", "false", "if", "in", "insert", "isNaN", "macro", "mission", "mod", "not", "or", "output", "preemptive", "priorityHere",
      "readData", "readDatum", "redefineArg", "repeat", "sendData", "service", "set", "syslog", "test_code", "true", "valgrind", "when",
      "while") ~ !idChar
  )

}

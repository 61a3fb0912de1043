/*
 * Lexical parsers built on fastparse with no whitespace skipping, each returning the matched text
 * as a String, sometimes normalised. Identifiers, unit names and behavior ids first run a negative
 * lookahead on Keyword, so a reserved word is rejected only when it stands whole. Numbers, quoted
 * ids and triple-quoted strings are assembled from the private pieces below.
 */
package org.pritador.tethysl.dsl.parsing

import fastparse.NoWhitespace._
import fastparse._

object lx {

  def string[_: P]: P[String] = P(letter.rep(1).!)

  def idChar[_: P]: P[String] = P((letter | digit | "_" | ".").!)

  def dollarId[_: P]: P[String] = P(("$" ~ (letter | "_").rep(1)).!)

  def identifier[_:P]: P[String] = P((!Keyword ~ (letter | "_" | "$") ~ (letter | digit | "_" | "." | "$").rep).!)

  def unitName[_: P]: P[String] = P((!Keyword ~ (letter | "%" | "1") ~ (letter | digit | "_" | "/" | "-").rep).!)

  def behaviorId[_: P]: P[String] = P(!Keyword ~ (letter | digit | "_" | ":").rep(1).!)
  
  def longString[_: P]: P[String] = P(longString0("'''") | longString0("\"\"\""))

  /**
   * Escapes in the body are decoded by escapedChar before the quotes are put back, so a quoted
   * backslash-n comes out as a real newline between two quote marks.
   */
  def quotedId[_: P]: P[String] = P("\"" ~ piece.rep ~ "\"")
    .map(i => s"""\"${i.mkString("")}\"""")

  /**
   * "-.5" gives "-" plus ".5"; "3." yields only "3", since dotDigits needs a digit after the dot.
   */
  def number[_: P]: P[String] = P(actualNumber | nan)

  def digits[_: P]: P[String] = P(digit.rep(1).!)
  
  private def lowercase[_: P]: P[String] = P(CharIn("a-z").!)

  private def uppercase[_: P]: P[String] = P( CharIn("A-Z").! )

  private def letter[_: P]: P[String]   = P( lowercase | uppercase )

  private def digit[_: P]: P[String]    = P(CharIn("0-9").!)

  private def dotDigits[_: P]: P[String] = P("." ~ digits).map(d => s".$d")

  private def digitsDot[_: P]: P[String] = P(digits ~ dotDigits.?).map(p => p._1 + p._2.getOrElse(""))

  private def digits2[_: P]: P[String] = P((&(".") ~ dotDigits) | digitsDot)

  private def actualNumber[_: P]: P[String] = P(("-" | "+").!.? ~ digits2)
    .map(p => p._1.getOrElse("") + p._2)

  /**
   * "NAN" becomes "NaN", but "nano" fails because an identifier character follows.
   */
  private def nan[_: P]: P[String] = P(IgnoreCase("nan").! ~ !idChar)
    .map(_ => "NaN")

  private def escapeSeq[_:P] = P( "\\" ~ AnyChar )
  private def longStringChar[_: P](quote: String) = P( CharsWhile(!s"\\${quote(0)}".contains(_)) )
  /**
   * A lone quote character is accepted only when it does not start the full closing delimiter.
   */
  private def longStringItem[_:P](quote: String): P[Unit] = P( longStringChar(quote) | escapeSeq | (!quote ~ quote.take(1)) )
  private def longString0[_: P](delimiter: String) = P( delimiter ~ longStringItem(delimiter).rep.! ~ delimiter)
    .map(s => s"$delimiter$s$delimiter")

  private def escapedChar[_: P] = {
    val m = Map("b" -> "\b", "t" -> "\t", "n" -> "\n", "f" -> "\f", "r" -> "\r", 
      "'" -> "\'", "\\" -> "\\", "\"" -> "\"")
    P( "\\" ~ CharIn("btnfr'\\\\\"")
      .! )
      .map(m)
  }

  private def escapedChars[_: P] = P(escapedChar.rep(1)).map(_.mkString(""))
  /**
   * CharsWhile needs at least one character and stops at a newline, backslash or quote, so a
   * quoted id cannot span lines.
   */
  private def otherChars[_: P] = P(CharsWhile(!"\n\\\"".contains(_)).!).map(_.mkString(""))
  private def piece[_: P] = P(escapedChars | otherChars)

  private def Keyword[_: P] = {
    import NoWhitespace._
    // The trailing !idChar means "iff" or "ifx" is not a keyword and stays usable as an
    // identifier.
    P( StringIn("abs", "aggregate", "and", "arguments", "assign", "behavior",
      "break", "call", "called", "customUri", "destination",
      "elapsed", "elapsed_", "false", "if", "in", "insert", "isNaN",
      "macro", "mission", "mod", "not", "or", "output", "preemptive", "priorityHere",
      "readData", "readDatum", "redefineArg", "repeat", "run", "sendData", "service",
      "set", "syslog", "test_code", "true", "valgrind", "when", "while") ~ !idChar )
  }
}

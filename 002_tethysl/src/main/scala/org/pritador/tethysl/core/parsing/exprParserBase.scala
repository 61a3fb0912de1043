package org.pritador.tethysl.core.parsing

import org.pritador.tethysl.core.parsing.ast._
import org.pritador.tethysl.core.parsing.parser._
import fastparse._
import NoWhitespace._

/**
 * The operands of the expressions, from the unary operators down to literals, ids and arrays, and
 * the argument values built from them. The operator levels are in exprParser.
 */
trait exprParserBase {

  def expression[T: P]: P[Expression]

  def unaryOpExpression[T: P]: P[Expression] = P(
    ((tl("!") | kw("not") | kw("abs") | kw("isNaN") | kw("elapsed")) ~ unaryOpExpression).map((UnaryOpExpression.apply _).tupled) |
      primaryExpression
  )

  // Units are mandatory after a number, which commits to them so that a missing unit is reported;
  // "$i" is a macro variable standing for a number.
  def primaryExpression[T: P]: P[Expression] = P(
    (tl("(") ~ expression ~ tl(")")).map((ParenExpression.apply _).tupled) |
      (kw("true") | kw("false")).map(BoolLiteralExpression(_)) |
      kw("elapsed_").map(ElapsedNoArgExpression(_)) |
      quotedId.map(StringLiteralExpression(_)) |
      ((number ~/ unit) | (ws.terminal(() => lx.dollarId) ~ unit)).map((NumberExpression.apply _).tupled) |
      customUriExpression |
      idExpression
  )

  def number[T: P]: P[Terminal] = ws.terminal(() => lx.number)

  def customUriExpression[T: P]: P[CustomUriExpression] = P(tl("customUri") ~ quotedId).map((CustomUriExpression.apply _).tupled)

  // Each prefix is recorded for the namespace declarations of the XML.
  def colonPrefixed[T: P]: P[ColonPrefixed] = P(identifier ~ tl(":")).map { case (p, colon) =>
    otherPrefixes = otherPrefixes + p.lexeme
    ColonPrefixed(p, colon)
  }

  def idExpression[T: P]: P[IdExpression] = P(colonPrefixed.rep ~ identifier ~ arrayAccess.?).map((IdExpression.apply _).tupled)

  object scalarList {
    // The separators are kept, so nested lists and their commas come back as written.
    def apply[T: P]: P[ScalarList] = P(tl("[") ~ scalarListElement ~ (tl(",") ~ scalarListElement).rep ~ tl("]"))
      .map((ScalarList.apply _).tupled)
    def scalarListElement[T: P]: P[ScalarListElement] = P(apply | number.map(ScalarListElementNumber(_)))
  }

  def scalarListAndUnitsExpression[T: P]: P[ScalarListAndUnitsExpression] = P(scalarList.apply ~ unit)
    .map((ScalarListAndUnitsExpression.apply _).tupled)

  def defineArgExpression[T: P]: P[Expression] = P(scalarListAndUnitsExpression | expression)

  def arrayExpression[T: P]: P[ArrayExpression] = P(arrayExplicitExpression | arrayRangesExpression)

  // The array nodes hold no separators; spaces before a comma are not kept.
  private def separator[T: P]: P[Unit] = P(CharIn(" \t").rep ~ ",")

  def arrayExplicitExpression[T: P]: P[ArrayExplicitExpression] = P(
    tl("[") ~ expression ~ (separator ~ expression).rep ~ tl("]")
  ).map { case (open, e, es, close) => ArrayExplicitExpression(open, e +: es, close) }

  def arrayRangesExpression[T: P]: P[ArrayRangesExpression] = P(
    tl("{") ~ indexRangeAssignment ~ (separator ~ indexRangeAssignment).rep ~ tl("}")
  ).map { case (open, ira, iras, close) => ArrayRangesExpression(open, ira +: iras, close) }

  def indexRange[T: P]: P[IndexRange] = P(digits ~ tl("..") ~ digits).map((IndexRange.apply _).tupled)

  def indexRangeAssignment[T: P]: P[IndexRangeAssignment] = P(indexRange ~ tl("=") ~ (arrayExplicitExpression | expression))
    .map((IndexRangeAssignment.apply _).tupled)

}

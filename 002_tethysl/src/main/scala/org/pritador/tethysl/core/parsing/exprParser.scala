/*
 * Parses infix expressions by precedence: or binds loosest, then and, one optional comparison,
 * addition and subtraction, then multiplication, division and modulo over unary operands, so "a +
 * b * c" groups as a + (b * c).
 */
package org.pritador.tethysl.core.parsing

import org.pritador.tethysl.core.parsing.ast._
import org.pritador.tethysl.core.parsing.parser._
import fastparse._
import NoWhitespace._

object exprParser extends exprParserBase {

  def expression[T: P]: P[Expression] = orExpression

  /**
   * The cut after each operator makes an operator lacking a valid right operand fail the parse
   * instead of backtracking.
   */
  def orExpression[T: P]: P[Expression] = (andExpression ~ (kw("or") ~/ andExpression).rep)
    .map { case (left, ops) => Expression.arith(left, ops) }

  def andExpression[T: P]: P[Expression] = (relExpression ~ (kw("and") ~/ relExpression).rep)
    .map { case (left, ops) => Expression.arith(left, ops) }

  // Relational expressions have only two operands. So they are not repeated.
  def relExpression[T: P]: P[Expression] = (addSubExpression ~ ((
    tl("<=") | tl(">=") | tl("==") | tl("!=") | tl("<") | tl(">"))
    ~/ addSubExpression).?).map { case (left, right) =>
      // right is empty when no comparison follows; "<=" and ">=" are tried before "<" and ">" so
      // they are not split.
      Expression.rel(left, right)
  }

  def addSubExpression[T: P]: P[Expression] = (divMulExpression ~ ((tl("+") | tl("-")) ~/ divMulExpression).rep)
    .map { case (left, ops) => Expression.arith(left, ops)}

  def divMulExpression[T: P]: P[Expression] = (unaryOpExpression ~ ((tl("*") | tl("/") | tl("%") | kw("mod")) ~/ unaryOpExpression).rep)
    .map { case (left, ops) => Expression.arith(left, ops) }

}

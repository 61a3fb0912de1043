/*
 * Parses infix expressions with one fastparse rule per precedence level: or binds loosest, then
 * and, comparisons, addition and subtraction, then multiplication, division and modulo over unary
 * operands.
 */
package org.pritador.tethysl.dsl.parsing

import fastparse._
import org.pritador.tethysl.dsl.ast.Expression
import parser._

import NoWhitespace._

object exprParser extends exprParserBase {

  def expression[_: P]: P[Expression] = orExpression

  def orExpression[_: P]: P[Expression] =
    // The cut after the operator commits the parse, so a missing right operand fails instead of
    // backtracking.
    P(andExpression ~ (kw("or") ~/ andExpression).rep).map { case (left, ops) =>
      Expression.arith(left, ops)
    }

  def andExpression[_: P]: P[Expression] =
    P(relExpression ~ (kw("and") ~/ relExpression).rep).map { case (left, ops) =>
      Expression.arith(left, ops)
    }

  def relExpression[_: P]: P[Expression] =
    // Two-character operators are tried first so that <= is not read as < followed by =; the ?
    // allows at most one comparison, so a < b < c stops after b.
    P(addSubExpression ~ ((tl("<=") | tl(">=") | tl("==") | tl("!=") | tl("<") | tl(
      ">"
    )) ~/ addSubExpression).?).map { case (left, right) =>
      Expression.rel(left, right)
    }

  def addSubExpression[_: P]: P[Expression] = {
    def op = tl("+") | tl("-")
    P(divMulExpression ~ (op ~/ divMulExpression).rep).map { case (left, ops) =>
      Expression.arith(left, ops)
    }
  }

  def divMulExpression[_: P]: P[Expression] = {
    def op = tl("*") | tl("/") | tl("%") | kw("mod")
    P(unaryOpExpression ~ (op ~/ unaryOpExpression).rep).map { case (left, ops) =>
      Expression.arith(left, ops)
    }
  }

}

package org.pritador.tethysl.core.parsing

import fastparse.NoWhitespace._
import fastparse._
import org.pritador.tethysl.core.parsing.exprParser._
import org.pritador.tethysl.core.parsing.exprParser.scalarList._

object parser {

  def qidOrIdExpression[_: P]: P[ast.QidOrIdExpression] =
    // First match wins, so a custom URI is tried before a plain id.
    P(customUriExpression | idExpression)

  def scalarListOrArrayOrExpression[_: P]: P[ast.Expression] =
    (&(scalarListAndUnitsExpression) ~ scalarListAndUnitsExpression) |
      arrayExplicitExpression |
      expression

  def missionType[_: P]: P[ast.MissionType] =
    // Cuts after "mission" commit the parse; the optional sections must appear in this fixed
    // order.
    P(
      kw("mission") ~/ identifier ~/ tl("{") ~/
        testCode.apply.? ~
        description.? ~
        defineArgs.? ~
        defineOutput.? ~
        endRunGroup.? ~
        maTypeChoice.apply.rep ~ tl(
          "}"
        )
    ).map(ast.MissionType.tupled)

}

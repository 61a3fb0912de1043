package org.pritador.tethysl.core.parsing

import fastparse.NoWhitespace._
import fastparse._
import org.pritador.tethysl.core.parsing.ast._

object parser {

  // ************************************************************************
  // Variables that hold progress during parsing.
  private var insertTypes: List[InsertType] = List.empty
  private var invokedBehaviorIds: Set[String] = Set.empty
  private var usedUnitNames: Set[String] = Set.empty
  var otherPrefixes: Set[String] = Set.empty
  // ************************************************************************

  def parse(source: String): Parsed[TethysLTopLevel] = {
    // Parse state lives in this singleton, so it is cleared before each run; otherwise names from
    // an earlier source would carry over.
    insertTypes = List.empty
    invokedBehaviorIds = Set.empty
    usedUnitNames = Set.empty
    otherPrefixes = Set.empty
    doParse(source)
  }

  private def doParse(source: String): Parsed[TethysLTopLevel] = {
    fastparse.parse(source, x => tethysl(x))
  }

  def tl[_: P](q: String): P[Terminal] = ws.terminal(() => P(IgnoreCase(q).!))
  def kw[_: P](q: String): P[Terminal] = ws.keyword(q)
  def string[_: P]: P[Terminal] = ws.terminal(() => lx.string)
  def digits[_: P]: P[Terminal] = ws.terminal(() => lx.digits)
  def identifier[_: P]: P[Terminal] = ws.terminal(() => lx.identifier)
  def behaviorId[_: P]: P[Terminal] = P(ws.terminal(() => lx.behaviorId)).opaque("<:behaviorId")
  def quotedId[_: P]: P[Terminal] = ws.terminal(() => lx.quotedId)
  def description[_: P]: P[Terminal] = ws.terminal(() => lx.longString)
  def idGetsString[_: P](name: String, opaque: Option[String] = None): P[IdGetsString] = {
    def qi = opaque.map(o => quotedId.opaque(o)).getOrElse(quotedId)
    // The cuts after the keyword and "=" stop backtracking: once the keyword matches, a bad value
    // fails the whole parse.
    P(kw(name) ~/ tl("=") ~/ qi).map(IdGetsString.tupled)
  }
  def unit[_: P]: P[Terminal] = {
    def unitName = ws.terminal(() => lx.unitName)
    P(unitName).opaque("<:unit").map { u =>
      // Recorded as a side effect of matching, so a unit consumed in a branch that later
      // backtracks still stays in the set.
      usedUnitNames = usedUnitNames + u.lexeme
      u
    }
  }
  def withUnits[_: P]: P[WithUnits] = P(tl("~") ~/ unit).map(WithUnits.tupled)
  def id[_: P]: P[RepeatType] = P(string).map(x => RepeatType(Some(x)))
  def unsigned[_: P]: P[RepeatType] = P(digits).map(x => RepeatType(None, Some(x)))
  /**
   * A string is tried before digits.
   */
  def repeatChoice[_: P]: P[RepeatType] = P(id | unsigned)
  def repeatGetsChoice[_: P]: P[RepeatGetsChoice] = P(kw("repeat") ~ tl("=") ~ repeatChoice).map(RepeatGetsChoice.tupled)

  def arrayDecl[_: P]: P[ArrayDeclType] = P(tl("[") ~/ digits ~/ tl("..") ~/ digits ~/ tl("]")).map(ArrayDeclType.tupled)

}

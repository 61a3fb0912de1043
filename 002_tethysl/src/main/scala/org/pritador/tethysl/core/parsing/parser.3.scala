package org.pritador.tethysl.core.parsing

import fastparse._, NoWhitespace._
import ast._

object parser {

  import exprParser._
  import lexical.{*, given}

  def defineOutput[$: P]: P[DefineArgs] = (kw("output") ~/ tl("{") ~ defineArg.rep ~ tl("}")).map(DefineArgs.tupled)

  /**
   * Without a cut this can backtrack; opaque makes a failure report "<:duration" instead of
   * identifier's details.
   */
  def duration[$: P]: P[DurationType] = (kw("duration") ~ tl("=") ~ identifier.opaque("<:duration")).map(DurationType.tupled)

  // "break" and "if" are kept together as the clause's leading keywords
  def break[$: P]: P[DescValueClauseType] = (kw("break") ~/ kw("if") ~/ tl("(") ~/ description.? ~/ expression ~/ tl(")"))
      .map { case (kw1, kw2, open, d, e, close) => DescValueClauseType(Seq(kw1, kw2), open, d, e, close) }

  def ergBreak[$: P]: P[EndRunGroup] = break.map(clause => EndRunGroupBreak(clause))

  def timeoutBlock[$: P]: P[TimeoutBlock] = (tl("{") ~ maTypeChoice.apply.rep ~ tl("}")).map(TimeoutBlock.tupled)

  /**
   * The cut after "timeout" commits, so a bad duration fails outright instead of trying
   * alternatives; the block is optional.
   */
  def timeout[$: P]: P[TimeoutType] = (kw("timeout") ~/ duration ~/ timeoutBlock.?).map(TimeoutType.tupled)

}

/*
 * Parses TethysL mission source into an AST with fastparse and collects side information as it
 * goes. `parse` clears four object-level fields, runs the top rule `tethysl`, and that rule copies
 * the fields into the resulting `TethysLTopLevel`. Unit names, behavior ids and insert nodes are
 * recorded from inside `map`/`flatMap` callbacks as each sub-rule succeeds. Nested rules descend
 * from mission or aggregate through the statement choice in `maTypeChoice`. Because the fields
 * belong to the object, one parse must finish before the next starts.
 */
package org.pritador.tethysl.core.parsing

import fastparse.NoWhitespace._
import fastparse._
import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.core.parsing.ast._
import org.pritador.tethysl.core.parsing.exprParser._
import org.pritador.tethysl.core.parsing.exprParser.scalarList._

/**
 * Cuts (`~/`) after leading keywords commit a rule once its keyword matches, so a later error is
 * reported there instead of backtracking into sibling alternatives.
 */
object parser {

  // ************************************************************************
  // Variables that hold progress during parsing.
  private var insertTypes: List[InsertType] = List.empty
  /**
   * Filled by `behavior` only after a whole behavior, block included, has parsed.
   */
  private var invokedBehaviorIds: Set[String] = Set.empty
  /**
   * Filled by `unit` whenever a unit name succeeds, even if an enclosing alternative later
   * backtracks.
   */
  private var usedUnitNames: Set[String] = Set.empty
  /**
   * Public and cleared by `parse`; no shown rule adds to it.
   */
  var otherPrefixes: Set[String] = Set.empty
  // ************************************************************************

  def parse(source: String): Parsed[TethysLTopLevel] = {
    // The reset must precede `doParse`, otherwise results from an earlier source would leak into
    // this one's top level.
    insertTypes = List.empty
    invokedBehaviorIds = Set.empty
    usedUnitNames = Set.empty
    otherPrefixes = Set.empty
    doParse(source)
  }

  private def doParse(source: String): Parsed[TethysLTopLevel] = {
    // Wraps `tethysl` in a lambda so fastparse supplies the parsing context.
    fastparse.parse(source, x => tethysl(x))
  }

  /**
   * Matches `q` ignoring case and captures the text as written, so "IN" and "in" both match
   * `tl("in")`.
   */
  def tl[$: P](q: String): P[Terminal] = ws.terminal(() => P(IgnoreCase(q).!))
  def kw[$: P](q: String): P[Terminal] = ws.keyword(q)
  def string[$: P]: P[Terminal] = ws.terminal(() => lx.string)
  def digits[$: P]: P[Terminal] = ws.terminal(() => lx.digits)
  def identifier[$: P]: P[Terminal] = ws.terminal(() => lx.identifier)
  def behaviorId[$: P]: P[Terminal] = P(ws.terminal(() => lx.behaviorId)).opaque("<:behaviorId")
  def quotedId[$: P]: P[Terminal] = ws.terminal(() => lx.quotedId)
  def description[$: P]: P[Terminal] = ws.terminal(() => lx.longString)
  /**
   * `opaque` replaces the quoted id's failure label, e.g. "<:strategyName" for readData's
   * strategy.
   */
  def idGetsString[$: P](name: String, opaque: Option[String] = None): P[IdGetsString] = {
    def qi = opaque.map(o => quotedId.opaque(o)).getOrElse(quotedId)
    // Both cuts mean that once `name` matches, a missing "=" or quoted id is a hard error.
    P(kw(name) ~/ tl("=") ~/ qi).map(IdGetsString.tupled)
  }
  /**
   * Records each unit name as a side effect and returns the terminal unchanged.
   */
  def unit[$: P]: P[Terminal] = {
    def unitName = ws.terminal(() => lx.unitName)
    P(unitName).opaque("<:unit").map { u =>
      usedUnitNames = usedUnitNames + u.lexeme
      u
    }
  }
  /**
   * A "~" followed by a unit, as in "x ~ seconds"; the cut makes a unit mandatory after "~".
   */
  def withUnits[$: P]: P[WithUnits] = P(tl("~") ~/ unit).map(WithUnits.tupled)
  def id[$: P]: P[RepeatType] = P(string).map(x => RepeatType(Some(x)))
  def unsigned[$: P]: P[RepeatType] = P(digits).map(x => RepeatType(None, Some(x)))
  /**
   * A string is tried before digits: a string gives `RepeatType(Some(s))`, digits give
   * `RepeatType(None, Some(d))`.
   */
  def repeatChoice[$: P]: P[RepeatType] = P(id | unsigned)
  /**
   * No cuts here, so a failed "repeat =" lets the caller's optional wrapper back off.
   */
  def repeatGetsChoice[$: P]: P[RepeatGetsChoice] = P(kw("repeat") ~ tl("=") ~ repeatChoice).map(RepeatGetsChoice.tupled)

  /**
   * For "[1..5]" yields the bracket, two digit and ".." terminals in source order.
   */
  def arrayDecl[$: P]: P[ArrayDeclType] = P(tl("[") ~/ digits ~/ tl("..") ~/ digits ~/ tl("]")).map(ArrayDeclType.tupled)


    // Accepts a digit index or an identifier index between brackets.
    def arrayAccess[T: P]: P[ArrayAccessType] = P(tl("[") ~ (digits | identifier) ~ tl("]")).map(ArrayAccessType.tupled)

    // --- Begin Define Arguments Block -------------------

    // A plain argument is recognised by an identifier directly followed by '='; anything else is tried as an array argument
    def defineArg[T: P]: P[DefineArgType] = P(&(identifier ~ tl("=")) ~ defineArgNoArray | defineArgArray)

    // Array form, e.g. "a[1..3] = …"; an array expression is tried before a plain expression on
    // the right.
    def defineArgArray[T: P]: P[DefineArgType] = P(
        (identifier ~ arrayDecl ~ tl("=") ~
            (exprParser.arrayExpression | exprParser.expression) ~ description.?)
        .map {
            case (i, ad, g, e, d) =>
                DefineArgType(i, Some(ad), g, e, d)
        })

    // The right side uses `defineArgExpression`, not the array forms.
    def defineArgNoArray[T: P]: P[DefineArgType] = P(
        (identifier ~ tl("=") ~ exprParser.defineArgExpression ~ description.?)
            .map {
                case (i, g, e, d) => DefineArgType(i, None, g, e, d)
            }
    )

    // Zero arguments are allowed: "arguments { }" parses to an empty sequence.
    def defineArgs[T: P]: P[DefineArgs] = P((kw("arguments") ~/ tl("{") ~ defineArg.rep ~ tl("}"))
        .map(DefineArgs.tupled))

    // --- End Define Arguments Block -------------------



  import exprParser._

  /**
   * Same shape as `defineArgs`, so output declarations reuse `DefineArgs`.
   */
  def defineOutput[$: P]: P[DefineArgs] = (kw("output") ~/ tl("{") ~ defineArg.rep ~ tl("}")).map(DefineArgs.tupled)

  /**
   * The duration value is an identifier, labelled "<:duration" on failure.
   */
  def duration[$: P]: P[DurationType] = (kw("duration") ~ tl("=") ~ identifier.opaque("<:duration")).map(DurationType.tupled)

  // "break" and "if" are kept together as the clause's leading keywords
  def break[$: P]: P[DescValueClauseType] = (kw("break") ~/ kw("if") ~/ tl("(") ~/ description.? ~/ expression ~/ tl(")"))
      .map { case (kw1, kw2, open, d, e, close) => DescValueClauseType(Seq(kw1, kw2), open, d, e, close) }

  /**
   * Wraps a break clause so it can stand where an end-run-group is expected.
   */
  def ergBreak[$: P]: P[EndRunGroup] = break.map(clause => EndRunGroupBreak(clause))

  /**
   * Holds zero or more statements run on timeout.
   */
  def timeoutBlock[$: P]: P[TimeoutBlock] = (tl("{") ~ maTypeChoice.apply.rep ~ tl("}")).map(TimeoutBlock.tupled)

  /**
   * The block is optional, so "timeout duration = d" alone is valid.
   */
  def timeout[$: P]: P[TimeoutType] = (kw("timeout") ~/ duration ~/ timeoutBlock.?).map(TimeoutType.tupled)


    // Only used through `runInGroup`, which supplies a default when "run" is absent.
    def runInGroupWithKeyword[$: P]: P[RunInGroup] = P(kw("run") ~/ runInGroupChoice).map {
      case (kw, r) => RunInGroup(Some(kw), r)
    }

    // Requires a choice such as "in parallel" but no "run"; used by `assign` and `touch`.
    def runInGroupNoKeyword[$: P]: P[RunInGroup] = P(runInGroupChoice).map(r => RunInGroup(choice = r))

    // The description is read before the condition expression, both inside the parentheses.
    def preemptive[$: P]: P[DescValueClauseType] =
      P(kw("preemptive") ~/ tl("(") ~ description.? ~ exprParser.expression ~ tl(")")).map {
        case (kw, open, d, e, close) => DescValueClauseType(Seq(kw), open, d, e, close)
      }

    // Order is fixed: optional id, optional repeat, "{", description, end-run-group, then exactly
    // one id expression.
    def readDatum[$: P]: P[ReadDatumType] =
      P(
        kw("readDatum") ~/ idGetsString(
          "id"
        ).? ~ repeatGetsChoice.? ~ tl("{") ~ description.? ~ endRunGroup.? ~ exprParser.idExpression ~ tl("}")
      )
        .map(ReadDatumType.tupled)

    // Lowercases the identifier before checking `serviceNames`, so the match ignores the case of
    // the source text.
    def serviceName[$: P]: P[Terminal] = P(
      identifier
        .filter(i => serviceNames.contains(i.lexeme.toLowerCase))
    ).opaque(s"<:serviceName")

    def service[$: P]: P[Service] = P(kw("service") ~/ tl("=") ~/ serviceName).map(Service.tupled)


  /**
   * A custom URI is tried first; if it fails, an id expression is tried.
   */
  def qidOrIdExpression[$: P]: P[ast.QidOrIdExpression] =
    P(customUriExpression | idExpression)

  /**
   * Alternatives are tried in order and the first success wins: a scalar list with units, then an
   * explicit array, then any expression.
   */
  def scalarListOrArrayOrExpression[$: P]: P[ast.Expression] =
    (&(scalarListAndUnitsExpression) ~ scalarListAndUnitsExpression) |
      arrayExplicitExpression |
      expression

  /**
   * Every section is optional except the name and braces, but the sections must appear in this
   * order.
   */
  def missionType[$: P]: P[ast.MissionType] =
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

  // --- Rules of the whole source, the blocks and the statements -------------------

  /**
   * The mission element and the text after it; the parse state gathered on the way goes into the
   * top level.
   */
  def tethysl[$: P]: P[TethysLTopLevel] = P(missionElem ~ ws.endWs ~ End).map { case (m, e) =>
    // Runs after the whole mission has parsed, so the fields hold everything gathered during this
    // parse.
    TethysLTopLevel(m, e, insertTypes, invokedBehaviorIds, usedUnitNames, otherPrefixes)
  }

  /**
   * A top level is either a named mission or a bare aggregate.
   */
  def missionElem[$: P]: P[MissionElem] = P(missionType | aggregateType)

  object testCode {
    // The code between the braces is kept as written, in one terminal.
    def apply[$: P]: P[TestCode] = P(kw("test_code") ~/ kw("valgrind").? ~ tl("{{{") ~ code ~ tl("}}}"))
      .map((TestCode.apply _).tupled)
    /**
     * `Index` marks the start and the capture takes every character up to the first "}}}", so "{{{
     * x }}}" gives the lexeme " x ".
     */
    private def code[$: P]: P[Terminal] = P(Index ~ (!"}}}" ~ AnyChar).rep.!).map { case (i, s) => Terminal("", i, s, "") }
  }

  /**
   * Adapts a timeout to the end-run-group type.
   */
  def ergTimeout[$: P]: P[EndRunGroup] = timeout.map(EndRunGroupTimeout(_))

  /**
   * A break is tried before a timeout.
   */
  def endRunGroup[$: P]: P[EndRunGroup] = P(ergBreak | ergTimeout)

  /**
   * Without "run", an aggregate or behavior runs in sequence: the group is built from empty
   * terminals, so it adds no text to the source.
   */
  def runInGroup[$: P]: P[RunInGroup] = P(runInGroupWithKeyword | Index.map { i =>
    // Both empty terminals sit at the current index and consume nothing.
    RunInGroup(None, RunInSequence(Terminal("", i, "", ""), Terminal("", i, "", ""), None))
  })

  // No cut after "in", so the three "in" forms can be tried in turn.
  def runInGroupChoice[$: P]: P[RunInGroupChoice] = P(
    (kw("in") ~ kw("parallel")).map((RunInParallel.apply _).tupled) |
      (kw("in") ~ kw("progression")).map((RunInProgression.apply _).tupled) |
      (kw("in") ~ kw("sequence") ~ repeatGetsChoice.?).map((RunInSequence.apply _).tupled) |
      (kw("when") ~/ tl("(") ~ description.? ~ expression ~ tl(")"))
        .map { case (k, open, d, e, close) => RunInWhen(k, open, DescRepeatableValueClauseType(d, e), close) } |
      (kw("while") ~/ tl("(") ~ description.? ~ expression ~ tl(")")).map((RunInWhile.apply _).tupled)
  )

  /**
   * The name is optional; the cut after "{" commits to the aggregate body.
   */
  def aggregateType[$: P]: P[AggregateType] = P(
    kw("aggregate") ~/ identifier.? ~ tl("{") ~/ testCode.apply.? ~ description.? ~ defineArgs.? ~ defineOutput.? ~
      runInGroup ~ endRunGroup.? ~ preemptive.? ~ maTypeChoice.apply.rep ~ tl("}")
  ).map((AggregateType.apply _).tupled)

  /**
   * E.g. "macro i = 1..4 { aggregate … }" wraps exactly one aggregate.
   */
  def aggregateMacro[$: P]: P[AggregateMacro] = P(
    kw("macro") ~/ identifier ~ tl("=") ~ digits ~ tl("..") ~ digits ~ tl("{") ~ aggregateType ~ tl("}")
  ).map((AggregateMacro.apply _).tupled)

  /**
   * Statement choice shared by missions, aggregates, macros and timeout blocks.
   */
  object maTypeChoice {
    /**
     * Tried in order; each alternative starts with its own keyword and cut, except `assign` and
     * `touch`, which also start with keywords, so the first keyword match decides.
     */
    def apply[$: P]: P[MATypeChoice] = P(
      aggregateType.map(MATypeChoiceAggregate(_)) | aggregateMacro.map(MATypeChoiceAggregateMacro(_)) |
        behavior.map(MATypeChoiceBehavior(_)) | call.map(MATypeChoiceCall(_)) | insert.map(MATypeChoiceInsert(_)) |
        readData.map(MATypeChoiceReadData(_)) | readDatum.map(MATypeChoiceReadDatum(_)) |
        sendData.map(MATypeChoiceSendData(_)) | syslog.map(MATypeChoiceSysLog(_)) |
        assign.map(MATypeChoiceAssign(_)) | touch.map(MATypeChoiceTouch(_))
    )
  }

  // The block rules get the behavior id for the labels that completion reads.
  def behavior[$: P]: P[Behavior] = P(kw("behavior") ~/ behaviorId ~ idGetsString("id").?).flatMap { case (k, gid, id2) =>
    // The id lexeme is threaded into the block so failure labels in settings name the behavior.
    behaviorBlock(gid.lexeme).map { block =>
      // Recorded only after the block parses.
      invokedBehaviorIds = invokedBehaviorIds + gid.lexeme
      Behavior(k, gid, id2, block)
    }
  }

  /**
   * Settings follow the run group and optional end-run-group; zero settings are allowed.
   */
  def behaviorBlock[$: P](behaviorId: String): P[BehaviorBlock] = P(
    tl("{") ~/ description.? ~ runInGroup ~ endRunGroup.? ~ setting(behaviorId).rep ~ tl("}")
  ).map((BehaviorBlock.apply _).tupled)

  /**
   * Three forms: "set x = expr", "outputArg x = y", or an id followed by a quoted id or id
   * expression; the labels embed the behavior id, e.g. "<:settingIdentifier:Foo".
   */
  def setting[$: P](behaviorId: String): P[SettingType] = P(
    (kw("set") ~/ idExpression.opaque(s"<:settingIdentifier:$behaviorId") ~ tl("=") ~ expression)
      .map((SettingTypeChoice1set.apply _).tupled) |
      (kw("outputArg") ~/ idExpression ~ tl("=") ~ idExpression.opaque(s"<:outputArgRhs:$behaviorId"))
        .map((SettingTypeChoice1outputArg.apply _).tupled) |
      (idExpression ~ (quotedId.map(IdStrString(_)) | idExpression.map(IdStrIdExpression(_))))
        .map((SettingTypeChoice2.apply _).tupled)
  )

  // The source writes id before refId; the node holds refId first.
  def call[$: P]: P[CallType] = P(kw("call") ~/ idGetsString("id").? ~ idGetsString("refId") ~ callPriority.? ~ description.?)
    .map { case (k, id, refId, priority, d) => CallType(k, refId, id, priority, d) }

  /**
   * Only the keywords "true" or "false" are accepted after "priorityHere =".
   */
  def callPriority[$: P]: P[CallPriority] = P(kw("priorityHere") ~/ tl("=") ~ (kw("true") | kw("false")))
    .map((CallPriority.apply _).tupled)

  // The file may be quoted; the users of the lexeme unquote it.
  def insertFile[$: P]: P[Terminal] = P(quotedId | ws.terminal(() => lx.filename4insert)).opaque("<:filename4insert")

  /**
   * The unquoted file name is passed to the block so its statement labels carry the file.
   */
  def insert[$: P]: P[InsertType] = P(kw("insert") ~/ insertFile ~ idGetsString("id").?).flatMap { case (k, file, id) =>
    // The block is optional; without one, the node holds `None`.
    insertBlock(cutil.unquote(file.lexeme)).?.map { block =>
      val insertType = InsertType(k, file, id, block)
      // Appended in parse order, so the list follows source order for inserts that finish parsing.
      insertTypes = insertTypes :+ insertType
      insertType
    }
  }

  /**
   * Holds zero or more redefineArg statements.
   */
  def insertBlock[$: P](file: String): P[InsertBlock] = P(tl("{") ~/ description.? ~ insertStatement(file).rep ~ tl("}"))
    .map((InsertBlock.apply _).tupled)

  /**
   * The value may be a scalar list with units, an explicit array or an expression.
   */
  def insertStatement[$: P](file: String): P[InsertStatement] = P(
    kw("redefineArg") ~/ idExpression.opaque(s"<:lhsInInsert:$file") ~ tl("=") ~ scalarListOrArrayOrExpression ~ description.?
  ).map((InsertStatement.apply _).tupled)

  /**
   * At most one of interval or period, then zero or more id expressions to read.
   */
  def readData[$: P]: P[ReadDataType] = P(
    kw("readData") ~/ idGetsString("id").? ~ idGetsString("strategy", Some("<:strategyName")).? ~ tl("{") ~/ description.? ~
      readDataWhile.? ~ endRunGroup.? ~ (interval | period).? ~ idExpression.rep ~ tl("}")
  ).map((ReadDataType.apply _).tupled)

  /**
   * Reuses `DescValueClauseType` with "while" as the only keyword.
   */
  def readDataWhile[$: P]: P[DescValueClauseType] = P(kw("while") ~/ tl("(") ~ description.? ~ expression ~ tl(")"))
    .map { case (k, open, d, e, close) => DescValueClauseType(Seq(k), open, d, e, close) }

  /**
   * The parsed tuple is spread into `IntervalType` and then wrapped as a choice.
   */
  def interval[$: P]: P[IntervalOrPeriodChoice] = P(kw("interval") ~/ tl("(") ~ idExpression ~ expression ~ tl(")"))
    .map(t => IntervalChoice((IntervalType.apply _).tupled(t)))

  /**
   * A single expression inside parentheses.
   */
  def period[$: P]: P[IntervalOrPeriodChoice] = P(kw("period") ~/ tl("(") ~ expression ~ tl(")")).map((PeriodChoice.apply _).tupled)

  /**
   * At least one argument is required; more are separated by commas.
   */
  def sendData[$: P]: P[SendDataType] = P(
    kw("sendData") ~/ service ~ sendDataDestination.? ~ tl("(") ~ sendDataArgument ~ (tl(",") ~ sendDataArgument).rep ~ tl(")")
  ).map((SendDataType.apply _).tupled)

  /**
   * The destination must be a quoted id.
   */
  def sendDataDestination[$: P]: P[SendDataDestination] = P(kw("destination") ~/ tl("=") ~ quotedId)
    .map((SendDataDestination.apply _).tupled)

  /**
   * Each argument may carry units, e.g. "depth ~ meters".
   */
  def sendDataArgument[$: P]: P[SendDataArgument] = P(idExpression ~ withUnits.?).map((SendDataArgument.apply _).tupled)

  /**
   * At least one fragment; further fragments are joined with "+".
   */
  def syslog[$: P]: P[SyslogType] = P(kw("syslog") ~/ severity.? ~ service.? ~ syslogFragment ~ (tl("+") ~ syslogFragment).rep)
    .map((SyslogType.apply _).tupled)

  /**
   * Lowercases the identifier before checking `severityNames`, like `serviceName`.
   */
  def severity[$: P]: P[Terminal] = P(identifier.filter(i => severityNames.contains(i.lexeme.toLowerCase))).opaque("<:severity")

  /**
   * A quoted id is tried first, so quoted text becomes a string fragment rather than an
   * expression.
   */
  def syslogFragment[$: P]: P[SyslogFragment] = P(
    quotedId.map(SyslogFragmentString(_)) | (qidOrIdExpression ~ withUnits.?).map((SyslogFragmentIdExpression.apply _).tupled)
  )

  // Either a braced block of items or a single item without braces.
  private def blockOrOne[X, $: P](item: => P[X]): P[(Option[Terminal], Seq[X], Option[Terminal])] = P(
    (tl("{") ~/ item.rep ~ tl("}")).map { case (open, xs, close) => (Some(open), xs, Some(close)) } |
      item.map(x => (None, Seq(x), None))
  )

  /**
   * After "assign" a run choice such as "in sequence" is required, then one assignment or a braced
   * block of them.
   */
  def assign[$: P]: P[AssignType] = P(kw("assign") ~/ idGetsString("id").? ~ runInGroupNoKeyword ~ blockOrOne(oneAssign))
    .map { case (k, id, r, (open, as, close)) => AssignType(k, id, r, open, as, close) }

  /**
   * The left side may be a custom URI or an id expression.
   */
  def oneAssign[$: P]: P[OneAssign] = P(qidOrIdExpression ~ tl("=") ~ scalarListOrArrayOrExpression).map((OneAssign.apply _).tupled)

  /**
   * Same shape as `assign`, with id expressions in place of assignments.
   */
  def touch[$: P]: P[TouchType] = P(kw("touch") ~/ idGetsString("id").? ~ runInGroupNoKeyword ~ blockOrOne(idExpression))
    .map { case (k, id, r, (open, ts, close)) => TouchType(k, id, r, open, ts, close) }
}

/*
 * Defines the syntax-tree node types for a mission language as case classes whose leaves are
 * Terminal tokens, each carrying its lexeme, its source offset and the whitespace around it.
 * AstNode works out any node's source span by walking its constructor fields in declared order
 * down to those terminals, so the span and whitespace of every node follow from its leaves.
 * Several nodes also hold mutable fields that start empty (None, null or an unknown unit) and are
 * assigned after the tree is built. Because those fields are not constructor parameters, equality,
 * hashing, copy and the terminal walk all ignore them. The Expression helpers collapse an operator
 * chain with no operators to its single operand.
 */
package org.pritador.tethysl.core.parsing

import org.pritador.tethysl.core.dsl.{ResolvedBehavior, SymbolEntry}
import org.pritador.tethysl.core.parsing.units.*

/**
 * Entries are case-sensitive strings, and Seq keeps them in listed order.
 */
object ast:

  val readDataStrategies = Seq("MinPower", "MinError", "MinLatency", "MaxFrequency", "AllDevices")

  val serviceNames = Seq("direct", "courier", "express", "priority", "normal", "bulk", "count", "multi")

  val severityNames = Seq("none", "debug", "info", "error", "important", "fault", "critical")

  /**
   * A private alias that only shortens the Terminal field types in the node declarations below.
   */
  private type T = Terminal

  /**
   * A node spans its terminals: whitespace before the first one and after the last one, and the
   * source from the first index up to the end of the last lexeme.
   */
  sealed trait AstNode extends Product:
    /**
     * Collects a node's tokens from its constructor fields in declared order, which is why a
     * node's first and last terminal depend on field order. TethysLTopLevel walks only
     * missionElem, so its insertTypes and its string fields add nothing to its span.
     */
    private[ast] def terminals: Iterator[Terminal] = this match
      case t: Terminal        => Iterator(t)
      case t: TethysLTopLevel => t.missionElem.terminals
      case _                  => productIterator.flatMap(terminalsOf)
    /**
     * Recurses through nested nodes, Options, Seqs and pairs such as the (separator, argument)
     * entries in moreArguments. Any other value, such as a String, Set or Boolean field, yields no
     * terminals.
     */
    private def terminalsOf(x: Any): Iterator[Terminal] = x match
      case n: AstNode       => n.terminals
      case o: Option[?]     => o.iterator.flatMap(terminalsOf)
      case s: Seq[?]        => s.iterator.flatMap(terminalsOf)
      case (a, b)           => terminalsOf(a) ++ terminalsOf(b)
      case _                => Iterator.empty
    /**
     * Reads the iterator lazily and stops at the first terminal found.
     */
    private def first: Option[Terminal] = terminals.nextOption()
    /**
     * Unlike first, this builds every terminal of the node before taking the last one.
     */
    private def last: Option[Terminal] = terminals.toSeq.lastOption
    def preWs: String = first.fold("")(_.preWs)
    def postWs: String = last.fold("")(_.postWs)
    /**
     * A node with no terminals, such as RepeatType(None, None), reports index 0, empty whitespace,
     * and an indexLim equal to its index.
     */
    def index: Int = first.fold(0)(_.index)
    def indexLim: Int = last.fold(index)(_.indexLim)
    /**
     * Returns the source from index up to indexLim, excluding the surrounding whitespace. For a
     * Terminal at index 3 with lexeme "abc" in the text "xx abcyy", this gives "abc". If the span
     * falls outside the text, for example index 5 and indexLim 12 on a 10-character text, it gives
     * None instead of throwing.
     */
    def getRegion(text: String): Option[String] =
      Option.when(0 <= index && index <= indexLim && indexLim <= text.length)(text.substring(index, indexLim))

  /**
   * Takes its whitespace and index directly from its fields rather than searching itself for
   * terminals. indexLim is the end of the lexeme, so index 10 with lexeme "mission" gives 17.
   */
  case class Terminal(override val preWs: String, override val index: Int, lexeme: String, override val postWs: String) extends AstNode:
    override def indexLim: Int = index + lexeme.length
    /**
     * Interpolating a node prints only its lexeme, without the surrounding whitespace.
     */
    override def toString: String = lexeme
  /**
   * The tupled factories build a node from a single tuple of its fields, in constructor order.
   */
  object Terminal { val tupled = (apply _).tupled }

  /**
   * isOutput defaults to false when only the id is given.
   */
  case class ResolvedId(id: String, isOutput: Boolean = false)

  /** What a namespace is entered for: a mission, an aggregate or a behavior. */
  sealed trait NamespaceElem extends AstNode:
    def id: String
    def what: String

  /**
   * endWs holds text that lies outside the node's span, because only missionElem is walked for
   * terminals.
   */
  case class TethysLTopLevel(missionElem: MissionElem, endWs: String, insertTypes: Seq[InsertType], invokedBehaviorIds: Set[String],
                             usedUnitNames: Set[String], otherPrefixes: Set[String]) extends AstNode

  sealed trait MissionElem extends NamespaceElem:
    def description: Option[T]
    def defineArgs: Option[DefineArgs]
    def defineOutput: Option[DefineArgs]

  case class MissionType(kw: T, gid: T, openBlock: T, testCode: Option[TestCode], description: Option[T], defineArgs: Option[DefineArgs],
                         defineOutput: Option[DefineArgs], endRunGroup: Option[EndRunGroup], choices: Seq[MATypeChoice], closeBlock: T) extends MissionElem:
    def id: String = gid.lexeme
    def what: String = "mission"
  object MissionType { val tupled = (apply _).tupled }

  case class AggregateType(kw: T, gid: Option[T], openBlock: T, testCode: Option[TestCode], description: Option[T], defineArgs: Option[DefineArgs],
                           defineOutput: Option[DefineArgs], runInGroup: RunInGroup, endRunGroup: Option[EndRunGroup],
                           preemptive: Option[DescValueClauseType], choices: Seq[MATypeChoice], closeBlock: T) extends MissionElem:
    /**
     * An aggregate with no gid reports the empty string as its id, so all unnamed aggregates share
     * that id.
     */
    def id: String = gid.fold("")(_.lexeme)
    def what: String = "aggregate"

  case class AggregateMacro(kw: T, gid: T, gets: T, lowerBound: T, dots: T, upperBound: T, openBlock: T, aggregate: AggregateType, closeBlock: T) extends AstNode

  case class TestCode(kw: T, valgrind: Option[T], openBlock: T, code: T, closeBlock: T) extends AstNode

  case class DefineArgs(kw: T, openBlock: T, args: Seq[DefineArgType], closeBlock: T) extends AstNode
  object DefineArgs { val tupled = (apply _).tupled }

  case class DefineArgType(gid: T, arrayOption: Option[ArrayDeclType], gets: T, expression: Expression, description: Option[T]) extends AstNode:
    def id: String = gid.lexeme
    /**
     * This starts as None and is not a constructor field, so copy() produces a node with None
     * again.
     */
    var symbolEntryOpt: Option[SymbolEntry] = None

  case class ArrayDeclType(lBracket: T, lowerBound: T, dots: T, upperBound: T, rBracket: T) extends AstNode
  object ArrayDeclType { val tupled = (apply _).tupled }

  case class ArrayAccessType(lBracket: T, arrayIndex: T, rBracket: T) extends AstNode
  object ArrayAccessType { val tupled = (apply _).tupled }

  case class IdGetsString(id: T, gets: T, str: T) extends AstNode
  object IdGetsString { val tupled = (apply _).tupled }

  /**
   * Both parts are optional; when both are absent, the node has no terminals.
   */
  case class RepeatType(id: Option[T], unsignedInt: Option[T] = None) extends AstNode

  case class RepeatGetsChoice(id: T, gets: T, repeatType: RepeatType) extends AstNode
  object RepeatGetsChoice { val tupled = (apply _).tupled }

  case class WithUnits(kw: T, units: T) extends AstNode
  object WithUnits { val tupled = (apply _).tupled }

  case class Service(kw: T, gets: T, service: T) extends AstNode
  object Service { val tupled = (apply _).tupled }

  case class DurationType(kw: T, gets: T, duration: T) extends AstNode
  object DurationType { val tupled = (apply _).tupled }

  case class TimeoutBlock(openBlock: T, choices: Seq[MATypeChoice], closeBlock: T) extends AstNode
  object TimeoutBlock { val tupled = (apply _).tupled }

  case class TimeoutType(kw: T, duration: DurationType, block: Option[TimeoutBlock]) extends AstNode
  object TimeoutType { val tupled = (apply _).tupled }

  case class DescValueClauseType(kws: Seq[T], parenLeft: T, description: Option[T], expression: Expression, parenRight: T) extends AstNode

  case class DescRepeatableValueClauseType(description: Option[T], expression: Expression) extends AstNode

  /**
   * astNode hands back the wrapped break or timeout node, so callers can handle either kind
   * through one member.
   */
  sealed trait EndRunGroup extends AstNode:
    def astNode: AstNode
  case class EndRunGroupBreak(break: DescValueClauseType) extends EndRunGroup:
    def astNode: AstNode = break
  case class EndRunGroupTimeout(timeout: TimeoutType) extends EndRunGroup:
    def astNode: AstNode = timeout

  case class RunInGroup(kw: Option[T] = None, choice: RunInGroupChoice) extends AstNode

  sealed trait RunInGroupChoice extends AstNode
  case class RunInParallel(i: T, p: T) extends RunInGroupChoice
  case class RunInProgression(i: T, p: T) extends RunInGroupChoice
  case class RunInSequence(i: T, s: T, repeat: Option[RepeatGetsChoice]) extends RunInGroupChoice
  case class RunInWhen(kw: T, parenLeft: T, drvc: DescRepeatableValueClauseType, parenRight: T) extends RunInGroupChoice
  case class RunInWhile(kw: T, parenLeft: T, description: Option[T], expression: Expression, parenRight: T) extends RunInGroupChoice

  sealed trait MATypeChoice extends AstNode
  case class MATypeChoiceAggregate(aggregateType: AggregateType) extends MATypeChoice
  case class MATypeChoiceAggregateMacro(aggregateMacro: AggregateMacro) extends MATypeChoice
  case class MATypeChoiceBehavior(behavior: Behavior) extends MATypeChoice
  case class MATypeChoiceCall(call: CallType) extends MATypeChoice
  case class MATypeChoiceInsert(insert: InsertType) extends MATypeChoice
  case class MATypeChoiceReadData(readData: ReadDataType) extends MATypeChoice
  case class MATypeChoiceReadDatum(readDatum: ReadDatumType) extends MATypeChoice
  case class MATypeChoiceSendData(sendData: SendDataType) extends MATypeChoice
  case class MATypeChoiceSysLog(syslog: SyslogType) extends MATypeChoice
  case class MATypeChoiceAssign(assign: AssignType) extends MATypeChoice
  case class MATypeChoiceTouch(touch: TouchType) extends MATypeChoice

  case class Behavior(kw: T, gid: T, id2: Option[IdGetsString], block: BehaviorBlock) extends NamespaceElem:
    def id: String = gid.lexeme
    def what: String = "behavior"
    /**
     * This is null until it is assigned, so reading it earlier gives null rather than an empty
     * value.
     */
    var resolvedBehavior: ResolvedBehavior = null

  case class BehaviorBlock(openBlock: T, description: Option[T], runInGroup: RunInGroup, endRunGroup: Option[EndRunGroup],
                           settings: Seq[SettingType], closeBlock: T) extends AstNode

  sealed trait SettingType extends AstNode
  sealed trait SettingTypeChoice1 extends SettingType:
    def kw: T
    def id: IdExpression
    def expression: Expression
    /**
     * Each setting instance carries its own slot, which starts as None.
     */
    var resolvedIdOpt: Option[ResolvedId] = None
  case class SettingTypeChoice1set(kw: T, id: IdExpression, gets: T, expression: Expression) extends SettingTypeChoice1
  case class SettingTypeChoice1outputArg(kw: T, id: IdExpression, gets: T, idExpr: IdExpression) extends SettingTypeChoice1:
    /**
     * An output-argument setting exposes its target identifier as the expression, so both setting
     * forms can be read through the same member.
     */
    def expression: Expression = idExpr
  case class SettingTypeChoice2(id: IdExpression, idStr: IdStr) extends SettingType

  sealed trait IdStr extends AstNode
  case class IdStrString(string: T) extends IdStr
  case class IdStrIdExpression(idExpression: IdExpression) extends IdStr

  case class CallPriority(kw: T, gets: T, bool: T) extends AstNode

  /** The fields are not in source order: the source writes `id` before `refId`. */
  case class CallType(kw: T, refId: IdGetsString, id: Option[IdGetsString], priorityHere: Option[CallPriority], description: Option[T]) extends AstNode

  case class InsertType(kw: T, gfile: T, gid: Option[IdGetsString], block: Option[InsertBlock]) extends AstNode
  case class InsertBlock(openBlock: T, description: Option[T], insertStatements: Seq[InsertStatement], closeBlock: T) extends AstNode
  case class InsertStatement(kw: T, idExpr: IdExpression, gets: T, expression: Expression, description: Option[T]) extends AstNode:
    /**
     * Gives only the final identifier lexeme and drops any colon prefixes.
     */
    def id: String = idExpr.id

  case class ReadDataType(kw: T, id: Option[IdGetsString], strategy: Option[IdGetsString], openBlock: T, description: Option[T],
                          while_ : Option[DescValueClauseType], endRunGroup: Option[EndRunGroup], intPerChoice: Option[IntervalOrPeriodChoice],
                          idExpressions: Seq[IdExpression], closeBlock: T) extends AstNode
  sealed trait IntervalOrPeriodChoice extends AstNode
  case class IntervalChoice(interval: IntervalType) extends IntervalOrPeriodChoice
  case class PeriodChoice(kw: T, parenLeft: T, expression: Expression, parenRight: T) extends IntervalOrPeriodChoice
  case class IntervalType(kw: T, parenLeft: T, idExpression: IdExpression, expression: Expression, parenRight: T) extends AstNode

  case class ReadDatumType(kw: T, id: Option[IdGetsString], repeat: Option[RepeatGetsChoice], openBlock: T, description: Option[T],
                           endRunGroup: Option[EndRunGroup], idExpression: IdExpression, closeBlock: T) extends AstNode
  object ReadDatumType { val tupled = (apply _).tupled }

  case class SendDataType(kw: T, service: Service, destination: Option[SendDataDestination], parenLeft: T, argument: SendDataArgument,
                          moreArguments: Seq[(T, SendDataArgument)], parenRight: T) extends AstNode
  case class SendDataDestination(kw: T, gets: T, destination: T) extends AstNode
  case class SendDataArgument(idExpression: IdExpression, withUnits: Option[WithUnits]) extends AstNode

  /**
   * Each extra fragment is paired with the separator token that precedes it, and the walk visits
   * both in order.
   */
  case class SyslogType(kw: T, severity: Option[T], service: Option[Service], fragment: SyslogFragment, moreFrags: Seq[(T, SyslogFragment)]) extends AstNode
  sealed trait SyslogFragment extends AstNode
  case class SyslogFragmentString(string: T) extends SyslogFragment
  case class SyslogFragmentIdExpression(qidOrId: QidOrIdExpression, withUnits: Option[WithUnits]) extends SyslogFragment

  case class AssignType(kw: T, id: Option[IdGetsString], runInGroup: RunInGroup, openBlock: Option[T], assigns: Seq[OneAssign], closeBlock: Option[T]) extends AstNode
  case class OneAssign(qidOrIdExpr: QidOrIdExpression, t: T, expression: Expression) extends AstNode
  case class TouchType(kw: T, id: Option[IdGetsString], runInGroup: RunInGroup, openBlock: Option[T], touches: Seq[IdExpression], closeBlock: Option[T]) extends AstNode

  /** `unitInfo` is set by the semantic checks; literals start with the units of their kind. */
  sealed trait Expression extends AstNode:
    /**
     * This starts unknown and is not part of equality, so two expressions with the same tokens
     * compare equal whatever units they were given.
     */
    var unitInfo: UnitInfo = UnknownUnitInfo

  object Expression:
    /**
     * A single operand is returned unwrapped. For example, a with no operators gives a itself,
     * while a + b gives ArithExpression(a, Seq((+, b))).
     */
    def arith(left: Expression, ops: Seq[(T, Expression)]): Expression = if ops.isEmpty then left else ArithExpression(left, ops)
    /**
     * As with arith, a missing right-hand side returns the left expression itself instead of a
     * RelExpression.
     */
    def rel(left: Expression, right: Option[(T, Expression)]): Expression = if right.isEmpty then left else RelExpression(left, right)

  sealed trait QidOrIdExpression extends Expression

  case class IdExpression(ps: Seq[ColonPrefixed], gid: T, arrayAccess: Option[ArrayAccessType]) extends QidOrIdExpression:
    /**
     * These fields start as false, None and None, and they are assigned after construction.
     */
    var isArg: Boolean = false
    var arrayInfo: Option[ArrayDeclType] = None
    var resolvedIdOpt: Option[ResolvedId] = None
    def id: String = gid.lexeme
    /**
     * Joins each prefix and its colon before the identifier, so the prefix Guidance with gid
     * Pitch.depth gives Guidance:Pitch.depth. Unlike simpleId, any array access is left out.
     */
    def fullId: String = ps.map(p => p.gprefix.lexeme + p.colon.lexeme).mkString + gid.lexeme
    /** The part after the last dot, with the array access: `Guidance:Pitch.depth[2]` gives `depth[2]`. */
    def simpleId: String = fullId.substring(fullId.lastIndexOf('.') + 1) + arrayAccess.fold("")(a => s"[${a.arrayIndex.lexeme}]")

  case class ColonPrefixed(gprefix: T, colon: T) extends AstNode:
    def prefix: String = gprefix.lexeme

  case class CustomUriExpression(qualification: T, quotedId: T) extends QidOrIdExpression

  case class ArithExpression(left: Expression, ops: Seq[(T, Expression)]) extends Expression
  case class RelExpression(left: Expression, right: Option[(T, Expression)]) extends Expression
  case class UnaryOpExpression(op: T, expression: Expression) extends Expression
  case class ParenExpression(parenLeft: T, expression: Expression, parenRight: T) extends Expression
  case class NumberExpression(value: T, gUnits: T) extends Expression
  case class BoolLiteralExpression(value: T) extends Expression:
    unitInfo = BooleanUnitInfo
  case class StringLiteralExpression(value: T) extends Expression:
    unitInfo = StringUnitInfo
  case class ElapsedNoArgExpression(kw: T) extends Expression:
    unitInfo = SecondUnitInfo

  case class ScalarListAndUnitsExpression(scalarList: ScalarList, gUnits: T) extends Expression
  sealed trait ScalarListElement extends AstNode
  /**
   * A ScalarList is itself a ScalarListElement, so lists can nest, as in [1, [2, 3]].
   */
  case class ScalarList(lBracket: T, element: ScalarListElement, moreElements: Seq[(T, ScalarListElement)], rBracket: T) extends ScalarListElement
  case class ScalarListElementNumber(number: T) extends ScalarListElement

  sealed trait ArrayExpression extends Expression:
    def size: Int
    def openTerminal: T
    def closeTerminal: T
  case class ArrayExplicitExpression(lBracket: T, elements: Seq[Expression], rBracket: T) extends ArrayExpression:
    /**
     * The size is the number of listed elements.
     */
    def size: Int = elements.size
    def openTerminal: T = lBracket
    def closeTerminal: T = rBracket
  case class ArrayRangesExpression(openBlock: T, iras: Seq[IndexRangeAssignment], closeBlock: T) extends ArrayExpression:
    /**
     * The sizes of all ranges are added together, so the ranges 0..2 and 5..5 give 3 + 1 = 4.
     */
    def size: Int = iras.map(_.indexRange.size).sum
    def openTerminal: T = openBlock
    def closeTerminal: T = closeBlock
    /** (index, expression) for every index of every range; an explicit array gives one element per index. */
    def getExpressions(): Seq[(Int, Expression)] = iras.flatMap { ira =>
      // The range includes both bounds.
      val r = ira.indexRange.lower to ira.indexRange.upper
      ira.expression match
        // zip stops at the shorter side. A range of 0..3 given two elements yields only (0, e0)
        // and (1, e1).
        case ArrayExplicitExpression(_, elements, _) => r.zip(elements)
        // Any non-explicit expression is repeated for each index, so 1..3 assigned x yields (1,
        // x), (2, x) and (3, x).
        case e                                       => r.map(_ -> e)
    }
  case class IndexRange(lowerBound: T, dots: T, upperBound: T) extends AstNode:
    /**
     * The bounds are parsed from the lexemes each time, and toInt throws NumberFormatException on
     * text that is not an integer.
     */
    def lower: Int = lowerBound.lexeme.toInt
    def upper: Int = upperBound.lexeme.toInt
    /**
     * The count includes both bounds, so 2..5 gives 4. An upper bound below the lower bound gives
     * zero or less, as with 5..3, which gives -1.
     */
    def size: Int = upper - lower + 1
  case class IndexRangeAssignment(indexRange: IndexRange, gets: T, expression: Expression) extends AstNode

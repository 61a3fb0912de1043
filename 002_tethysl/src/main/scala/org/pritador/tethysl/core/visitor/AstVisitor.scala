/*
 * Defines a generic visitor over the TethysL AST: a trait with one overridable visit method per
 * node class, each returning a T, and a companion object with two routing functions. A caller
 * holding an AstNode whose class it does not know passes it, with a visitor, to dispatch. dispatch
 * picks the visit method by the node's runtime class and returns that method's result.
 * MATypeChoice wrappers are peeled off by dispatchMATypeChoice, so the visitor is handed the
 * wrapped node. Neither function walks into children, and neither keeps state, so any traversal
 * state lives in the visitor and any descent is done by visit methods calling dispatch on each
 * child.
 */
package org.pritador.tethysl.core.visitor

import org.pritador.tethysl.core.parsing.ast._

/**
 * Visitor over the TethysL AST that yields a T per node. Every method defaults to ???, which
 * throws scala.NotImplementedError. An implementation overrides only the node kinds it expects,
 * and any other kind reaching it fails at runtime rather than being silently skipped.
 */
trait AstVisitor[T] {
  /**
   * Nine of these methods receive nodes on two paths: a direct case in dispatch and an
   * MATypeChoice wrapper. They are visitAggregateMacro, visitAggregateType, visitAssignType,
   * visitBehavior, visitReadDataType, visitReadDatumType, visitSendDataType, visitSyslogType and
   * visitTouchType. An override of one of them covers both paths and cannot tell which one
   * delivered the node.
   */
  def visitAggregateMacro(n: AggregateMacro): T = ???
  def visitAggregateType(n: AggregateType): T = ???
  def visitArithExpression(n: ArithExpression): T = ???
  def visitArrayAccessType(n: ArrayAccessType): T = ???
  def visitArrayDeclType(n: ArrayDeclType): T = ???
  def visitArrayExplicitExpression(n: ArrayExplicitExpression): T = ???
  def visitArrayRangesExpression(n: ArrayRangesExpression): T = ???
  def visitAssignType(n: AssignType): T = ???
  def visitBehavior(n: Behavior): T = ???
  def visitBoolLiteralExpression(n: BoolLiteralExpression): T = ???
  def visitCallPriority(n: CallPriority): T = ???
  def visitCallType(n: CallType): T = ???
  def visitColonPrefixed(n: ColonPrefixed): T = ???
  def visitCustomUriExpression(n: CustomUriExpression): T = ???
  def visitBehaviorBlock(n: BehaviorBlock): T = ???
  def visitDefineArgs(n: DefineArgs): T = ???
  def visitDefineArgType(n: DefineArgType): T = ???
  def visitDescRepeatableValueClauseType(n: DescRepeatableValueClauseType): T = ???
  def visitDescValueClauseType(n: DescValueClauseType): T = ???
  def visitDurationType(n: DurationType): T = ???
  def visitElapsedNoArgExpression(n: ElapsedNoArgExpression): T = ???
  def visitEndRunGroup(n: EndRunGroup): T = ???
  def visitIdExpression(n: IdExpression): T = ???
  def visitIdGetsString(n: IdGetsString): T = ???
  def visitIdStrIdExpression(n: IdStrIdExpression): T = ???
  def visitIdStrString(n: IdStrString): T = ???
  def visitIndexRange(n: IndexRange): T = ???
  def visitIndexRangeAssignment(n: IndexRangeAssignment): T = ???

  def visitInsertType(n: InsertType): T = ???

  /**
   * Unlike InsertType, both InsertBlock and InsertStatement have their own cases in dispatch, so
   * these two are reached directly rather than through a wrapper.
   */
  def visitInsertBlock(n: InsertBlock): T = ???

  def visitInsertStatement(n: InsertStatement): T = ???

  def visitIntervalChoice(n: IntervalChoice): T = ???
  def visitIntervalType(n: IntervalType): T = ???
  def visitMissionType(n: MissionType): T = ???
  def visitNumberExpression(n: NumberExpression): T = ???
  def visitOneAssign(n: OneAssign): T = ???
  def visitParenExpression(n: ParenExpression): T = ???
  def visitPeriodChoice(n: PeriodChoice): T = ???
  def visitReadDataType(n: ReadDataType): T = ???
  def visitReadDatumType(n: ReadDatumType): T = ???
  def visitRelExpression(n: RelExpression): T = ???
  def visitRepeatGetsChoice(n: RepeatGetsChoice): T = ???
  def visitRepeatType(n: RepeatType): T = ???
  def visitRunInGroup(n: RunInGroup): T = ???
  def visitRunInParallel(n: RunInParallel): T = ???
  def visitRunInProgression(n: RunInProgression): T = ???
  def visitRunInSequence(n: RunInSequence): T = ???
  def visitRunInWhen(n: RunInWhen): T = ???
  def visitRunInWhile(n: RunInWhile): T = ???
  def visitScalarList(n: ScalarList): T = ???
  def visitSendDataArgument(n: SendDataArgument): T = ???
  def visitSendDataDestination(n: SendDataDestination): T = ???
  def visitScalarListAndUnitsExpression(n: ScalarListAndUnitsExpression): T = ???
  def visitScalarListElementNumber(n: ScalarListElementNumber): T = ???
  def visitSendDataType(n: SendDataType): T = ???
  def visitService(n: Service): T = ???
  def visitSettingTypeChoice1outputArg(n: SettingTypeChoice1outputArg): T = ???
  def visitSettingTypeChoice1set(n: SettingTypeChoice1set): T = ???
  def visitSettingTypeChoice2(n: SettingTypeChoice2): T = ???
  def visitStringLiteralExpression(n: StringLiteralExpression): T = ???
  def visitSyslogType(n: SyslogType): T = ???
  def visitSyslogFragmentString(n: SyslogFragmentString): T = ???
  def visitSyslogFragmentIdExpression(n: SyslogFragmentIdExpression): T = ???
  def visitTerminal(n: Terminal): T = ???
  def visitTestCode(n: TestCode): T = ???
  def visitTimeoutBlock(n: TimeoutBlock): T = ???
  def visitTimeoutType(n: TimeoutType): T = ???
  def visitTethysLTopLevel(n: TethysLTopLevel): T = ???
  def visitTouchType(n: TouchType): T = ???
  def visitUnaryOpExpression(n: UnaryOpExpression): T = ???
  def visitWithUnits(n: WithUnits): T = ???
}

/**
 * The trait's methods each take one concrete node class, so code holding only an AstNode must go
 * through these functions to reach the right method. Without them it would have to write its own
 * type match.
 */
object AstVisitor {

  /**
   * Unwraps an MATypeChoice and visits the node inside it, so visitors never see the wrapper.
   * CallType and InsertType have no case of their own in dispatch, so visitCallType and
   * visitInsertType are reached only through the MATypeChoiceCall and MATypeChoiceInsert wrappers
   * here. A wrapper kind with no case throws scala.MatchError.
   */
  def dispatchMATypeChoice[T](c: MATypeChoice, v: AstVisitor[T]): T =
    // Each wrapper case takes out the single node it holds and calls the matching visit method,
    // returning that T unchanged. For example, dispatch(MATypeChoiceSysLog(s), v) first hits the
    // MATypeChoice case in dispatch, comes here, and ends as v.visitSyslogType(s).
    c match {
      case MATypeChoiceAggregate(n)      => v.visitAggregateType(n)
      case MATypeChoiceAggregateMacro(n) => v.visitAggregateMacro(n)
      case MATypeChoiceBehavior(n)       => v.visitBehavior(n)
      case MATypeChoiceCall(n)           => v.visitCallType(n)
      case MATypeChoiceInsert(n)         => v.visitInsertType(n)
      case MATypeChoiceReadData(n)       => v.visitReadDataType(n)
      case MATypeChoiceReadDatum(n)      => v.visitReadDatumType(n)
      case MATypeChoiceSendData(n)       => v.visitSendDataType(n)
      case MATypeChoiceSysLog(n)         => v.visitSyslogType(n)
      case MATypeChoiceAssign(n)         => v.visitAssignType(n)
      case MATypeChoiceTouch(n)          => v.visitTouchType(n)
    }

  /**
   * Routes a node to the visit method for its runtime class and returns the visitor's result
   * unchanged. Cases are tested top to bottom and the first type that matches wins. If one AST
   * class ever extends another, the subclass case must come before its parent, or the parent's
   * visit method takes it. A node whose class matches no case throws scala.MatchError, so each new
   * AST class needs both a visit method in the trait and a case here.
   */
  def dispatch[T](n: AstNode, v: AstVisitor[T]): T =
    // Each typed pattern narrows n to the concrete class before the call, so an override receives
    // exactly that type with no cast. For example, a RunInWhile node skips every case above its
    // own and returns whatever v.visitRunInWhile produces.
    n match {
      case n: AggregateMacro             => v.visitAggregateMacro(n)
      case n: AggregateType              => v.visitAggregateType(n)
      case n: ArithExpression            => v.visitArithExpression(n)
      case n: ArrayAccessType            => v.visitArrayAccessType(n)
      case n: ArrayDeclType              => v.visitArrayDeclType(n)
      case n: ArrayExplicitExpression    => v.visitArrayExplicitExpression(n)
      case n: ArrayRangesExpression      => v.visitArrayRangesExpression(n)
      case n: AssignType                 => v.visitAssignType(n)
      case n: Behavior                   => v.visitBehavior(n)
      case n: BehaviorBlock              => v.visitBehaviorBlock(n)
      case n: BoolLiteralExpression      => v.visitBoolLiteralExpression(n)
      case n: CallPriority               => v.visitCallPriority(n)
      case n: ColonPrefixed              => v.visitColonPrefixed(n)
      case n: CustomUriExpression        => v.visitCustomUriExpression(n)
      case n: DefineArgs                 => v.visitDefineArgs(n)
      case n: DefineArgType              => v.visitDefineArgType(n)
      case n: DescRepeatableValueClauseType => v.visitDescRepeatableValueClauseType(n)
      case n: DescValueClauseType        => v.visitDescValueClauseType(n)
      case n: DurationType               => v.visitDurationType(n)
      case n: ElapsedNoArgExpression     => v.visitElapsedNoArgExpression(n)
      case n: EndRunGroup                => v.visitEndRunGroup(n)
      case n: IdExpression               => v.visitIdExpression(n)
      case n: IdGetsString               => v.visitIdGetsString(n)
      case n: IdStrIdExpression          => v.visitIdStrIdExpression(n)
      case n: IdStrString                => v.visitIdStrString(n)
      case n: IndexRange                 => v.visitIndexRange(n)
      case n: IndexRangeAssignment       => v.visitIndexRangeAssignment(n)
      case n: InsertBlock                => v.visitInsertBlock(n)
      case n: InsertStatement            => v.visitInsertStatement(n)
      case n: IntervalChoice             => v.visitIntervalChoice(n)
      case n: IntervalType               => v.visitIntervalType(n)
      // The wrapper has no visit method of its own. It is handed to dispatchMATypeChoice, which
      // visits the wrapped node instead.
      case n: MATypeChoice               => dispatchMATypeChoice(n, v)
      case n: MissionType                => v.visitMissionType(n)
      case n: NumberExpression           => v.visitNumberExpression(n)
      case n: OneAssign                  => v.visitOneAssign(n)
      case n: ParenExpression            => v.visitParenExpression(n)
      case n: PeriodChoice               => v.visitPeriodChoice(n)
      case n: ReadDataType               => v.visitReadDataType(n)
      case n: ReadDatumType              => v.visitReadDatumType(n)
      case n: RelExpression              => v.visitRelExpression(n)
      case n: RepeatGetsChoice           => v.visitRepeatGetsChoice(n)
      case n: RepeatType                 => v.visitRepeatType(n)
      case n: RunInGroup                 => v.visitRunInGroup(n)
      case n: RunInParallel              => v.visitRunInParallel(n)
      case n: RunInProgression           => v.visitRunInProgression(n)
      case n: RunInSequence              => v.visitRunInSequence(n)
      case n: RunInWhen                  => v.visitRunInWhen(n)
      case n: RunInWhile                 => v.visitRunInWhile(n)
      case n: SendDataArgument           => v.visitSendDataArgument(n)
      case n: SendDataDestination        => v.visitSendDataDestination(n)
      // ScalarList, ScalarListAndUnitsExpression and ScalarListElementNumber each have their own
      // case, so a visitor must override each kind it may meet. Handling ScalarList does not cover
      // the other two.
      case n: ScalarList                 => v.visitScalarList(n)
      case n: ScalarListAndUnitsExpression => v.visitScalarListAndUnitsExpression(n)
      case n: ScalarListElementNumber    => v.visitScalarListElementNumber(n)
      case n: SendDataType               => v.visitSendDataType(n)
      case n: Service                    => v.visitService(n)
      case n: SettingTypeChoice1outputArg => v.visitSettingTypeChoice1outputArg(n)
      case n: SettingTypeChoice1set      => v.visitSettingTypeChoice1set(n)
      case n: SettingTypeChoice2         => v.visitSettingTypeChoice2(n)
      case n: StringLiteralExpression    => v.visitStringLiteralExpression(n)
      case n: SyslogType                 => v.visitSyslogType(n)
      case n: SyslogFragmentString       => v.visitSyslogFragmentString(n)
      case n: SyslogFragmentIdExpression => v.visitSyslogFragmentIdExpression(n)
      // Two different errors can come out of a dispatch call. If the visitor lacks an override for
      // a matched kind, the trait default throws scala.NotImplementedError. If no pattern matches
      // the node's class at all, this match throws scala.MatchError. Telling these apart shows
      // whether the gap is in the visitor or in this table.
      case n: Terminal                   => v.visitTerminal(n)
      case n: UnaryOpExpression          => v.visitUnaryOpExpression(n)
      // The last six cases are tested after all the others, so a new case added at the end is
      // checked last of all. It is reached only by nodes that fail every pattern above it.
      case n: TestCode => v.visitTestCode(n)
      case n: TimeoutBlock => v.visitTimeoutBlock(n)
      case n: TimeoutType => v.visitTimeoutType(n)
      case n: TethysLTopLevel => v.visitTethysLTopLevel(n)
      case n: TouchType => v.visitTouchType(n)
      // WithUnits is the final pattern. A node passing it unmatched leaves the match with no
      // result and raises scala.MatchError to the caller of dispatch. Callers that cannot rule out
      // an unknown class must be ready for that exception.
      case n: WithUnits => v.visitWithUnits(n)
    }

}

/*
 * Rebuilds source text from a parsed AST by visiting each node and joining its children's text in
 * source order. Text itself comes from visitTerminal, which joins a terminal's leading whitespace,
 * lexeme and trailing whitespace, so the output keeps the spacing stored in the terminals.
 * Composite visitors recurse through dispatch, which hands the node back to AstVisitor.dispatch to
 * choose the matching visit method. Optional children go through the Option overload and add
 * nothing when absent. Lists are joined with no separator, except in the two array forms, which
 * insert commas.
 */
package org.pritador.tethysl.core.visitor

import org.pritador.tethysl.core.parsing.ast._

/**
  * Regenerates the text of an AST.
  */
class SerializeVisitor extends AstVisitor[String] {

  /**
   * Passes this visitor to AstVisitor.dispatch, so every child node is turned back into text by
   * the visit methods of this same class.
   */
  protected def dispatch(n: AstNode): String = AstVisitor.dispatch(n, this)
  // an absent node contributes no text
  protected def dispatch(n: Option[AstNode]): String = n.map(dispatch(_)).getOrElse("")
  /**
   * Mission, aggregate and timeout choices go through AstVisitor.dispatchMATypeChoice rather than
   * the AstNode dispatch, so they use this separate helper.
   */
  protected def dispatchMATypeChoice(n: MATypeChoice): String = AstVisitor.dispatchMATypeChoice(n, this)

  /**
   * Each visitor's concatenation order is the order the parts appear in the source; swapping two
   * terms would move their text in the output.
   */
  override def visitAggregateMacro(n: AggregateMacro): String = dispatch(n.kw) + dispatch(n.gid) + dispatch(n.gets) + dispatch(n.lowerBound) + dispatch(n.dots) + dispatch(n.upperBound) + dispatch(n.openBlock) + dispatch(n.aggregate) + dispatch(n.closeBlock)
  /**
   * The choices are concatenated with nothing between them, so any spacing between them must come
   * from the terminals inside each choice.
   */
  override def visitAggregateType(n: AggregateType): String = dispatch(n.kw) + dispatch(n.gid) + dispatch(n.openBlock) + dispatch(n.testCode) + dispatch(n.description) + dispatch(n.defineArgs) + dispatch(n.defineOutput) + dispatch(n.runInGroup) + dispatch(n.endRunGroup) + dispatch(n.preemptive) + n.choices.map(dispatchMATypeChoice).mkString + dispatch(n.closeBlock)
  /**
   * The left operand is followed by each stored pair, with the first element of a pair written
   * before the second; an empty pair list yields just the left operand's text.
   */
  override def visitArithExpression(n: ArithExpression): String = dispatch(n.left) + n.ops.map { case (a, b) => dispatch(a) + dispatch(b) }.mkString
  /**
   * Bounds may be absent, and an absent bound contributes an empty string, so the brackets and
   * dots still appear in order.
   */
  override def visitArrayDeclType(n: ArrayDeclType): String = dispatch(n.lBracket) + dispatch(n.lowerBound) + dispatch(n.dots) + dispatch(n.upperBound) + dispatch(n.rBracket)
  override def visitArrayAccessType(n: ArrayAccessType): String = dispatch(n.lBracket) + dispatch(n.arrayIndex) + dispatch(n.rBracket)
  /**
   * The array nodes hold no separators, so a comma is written between elements; whitespace around
   * it belongs to the elements.
   */
  override def visitArrayExplicitExpression(n: ArrayExplicitExpression): String = dispatch(n.lBracket) + n.elements.map(dispatch(_)).mkString(",") + dispatch(n.rBracket)
  /**
   * Joined with commas like the explicit array form: one range gives no comma, and an empty list
   * leaves only the block delimiters.
   */
  override def visitArrayRangesExpression(n: ArrayRangesExpression): String = dispatch(n.openBlock) + n.iras.map(dispatch(_)).mkString(",") + dispatch(n.closeBlock)
  /**
   * Each assignment is written directly after the previous one; the separation between them lives
   * in their own terminals.
   */
  override def visitAssignType(n: AssignType): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.runInGroup) + dispatch(n.openBlock) + n.assigns.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitBehavior(n: Behavior): String = dispatch(n.kw) + dispatch(n.gid) + dispatch(n.id2) + dispatch(n.block)
  override def visitBehaviorBlock(n: BehaviorBlock): String = dispatch(n.openBlock) + dispatch(n.description) + dispatch(n.runInGroup) + dispatch(n.endRunGroup) + n.settings.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitBoolLiteralExpression(n: BoolLiteralExpression): String = dispatch(n.value)
  override def visitCallPriority(n: CallPriority): String = dispatch(n.kw) + dispatch(n.gets) + dispatch(n.bool)
  override def visitCallType(n: CallType): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.refId) + dispatch(n.priorityHere) + dispatch(n.description)
  override def visitColonPrefixed(n: ColonPrefixed): String = dispatch(n.gprefix) + dispatch(n.colon)
  override def visitCustomUriExpression(n: CustomUriExpression): String = dispatch(n.qualification) + dispatch(n.quotedId)
  override def visitDefineArgs(n: DefineArgs): String = dispatch(n.kw) + dispatch(n.openBlock) + n.args.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitDefineArgType(n: DefineArgType): String = dispatch(n.gid) + dispatch(n.arrayOption) + dispatch(n.gets) + dispatch(n.expression) + dispatch(n.description)
  override def visitDescRepeatableValueClauseType(n: DescRepeatableValueClauseType): String = dispatch(n.description) + dispatch(n.expression)
  /**
   * Every keyword node in kws is written, in order, before the parenthesised part.
   */
  override def visitDescValueClauseType(n: DescValueClauseType): String = n.kws.map(dispatch).mkString + dispatch(n.parenLeft) + dispatch(n.description) + dispatch(n.expression) + dispatch(n.parenRight)
  override def visitDurationType(n: DurationType): String = dispatch(n.kw) + dispatch(n.gets) + dispatch(n.duration)
  override def visitElapsedNoArgExpression(n: ElapsedNoArgExpression): String = dispatch(n.kw)
  override def visitEndRunGroup(n: EndRunGroup): String = dispatch(n.astNode)
  /**
   * Any prefix nodes in ps come before the identifier, and the optional array access follows it.
   */
  override def visitIdExpression(n: IdExpression): String = n.ps.map(dispatch(_)).mkString + dispatch(n.gid) + dispatch(n.arrayAccess)
  override def visitIdGetsString(n: IdGetsString): String = dispatch(n.id) + dispatch(n.gets) + dispatch(n.str)
  override def visitIdStrIdExpression(n: IdStrIdExpression): String = dispatch(n.idExpression)
  override def visitIdStrString(n: IdStrString): String = dispatch(n.string)
  override def visitIndexRange(n: IndexRange): String = dispatch(n.lowerBound) + dispatch(n.dots) + dispatch(n.upperBound)
  override def visitIndexRangeAssignment(n: IndexRangeAssignment): String = dispatch(n.indexRange) + dispatch(n.gets) + dispatch(n.expression)
  override def visitInsertBlock(n: InsertBlock): String = dispatch(n.openBlock) + dispatch(n.description) + n.insertStatements.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitInsertType(n: InsertType): String = dispatch(n.kw) + dispatch(n.gfile) + dispatch(n.gid) + dispatch(n.block)
  override def visitInsertStatement(n: InsertStatement): String = dispatch(n.kw) + dispatch(n.idExpr) + dispatch(n.gets) + dispatch(n.expression) + dispatch(n.description)
  override def visitIntervalChoice(n: IntervalChoice): String = dispatch(n.interval)
  override def visitIntervalType(n: IntervalType): String = dispatch(n.kw) + dispatch(n.parenLeft) + dispatch(n.idExpression) + dispatch(n.expression) + dispatch(n.parenRight)
  /**
   * Same layout as visitAggregateType, except that no runInGroup or preemptive part is written
   * between defineOutput and endRunGroup.
   */
  override def visitMissionType(n: MissionType): String = dispatch(n.kw) + dispatch(n.gid) + dispatch(n.openBlock) + dispatch(n.testCode) + dispatch(n.description) + dispatch(n.defineArgs) + dispatch(n.defineOutput) + dispatch(n.endRunGroup) + n.choices.map(dispatchMATypeChoice).mkString + dispatch(n.closeBlock)
  override def visitNumberExpression(n: NumberExpression): String = dispatch(n.value) + dispatch(n.gUnits)
  override def visitOneAssign(n: OneAssign): String = dispatch(n.qidOrIdExpr) + dispatch(n.t) + dispatch(n.expression)
  override def visitParenExpression(n: ParenExpression): String = dispatch(n.parenLeft) + dispatch(n.expression) + dispatch(n.parenRight)
  override def visitPeriodChoice(n: PeriodChoice): String = dispatch(n.kw) + dispatch(n.parenLeft) + dispatch(n.expression) + dispatch(n.parenRight)
  /**
   * Eleven parts in a fixed order; the idExpressions list is concatenated without separators just
   * before the closing block.
   */
  override def visitReadDataType(n: ReadDataType): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.strategy) + dispatch(n.openBlock) + dispatch(n.description) + dispatch(n.while_) + dispatch(n.endRunGroup) + dispatch(n.intPerChoice) + n.idExpressions.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitReadDatumType(n: ReadDatumType): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.repeat) + dispatch(n.openBlock) + dispatch(n.description) + dispatch(n.endRunGroup) + dispatch(n.idExpression) + dispatch(n.closeBlock)
  /**
   * Same pair walk as visitArithExpression: the left side, then each pair in the right list, first
   * element before second.
   */
  override def visitRelExpression(n: RelExpression): String = dispatch(n.left) + n.right.map { case (a, b) => dispatch(a) + dispatch(b) }.mkString
  override def visitRepeatGetsChoice(n: RepeatGetsChoice): String = dispatch(n.id) + dispatch(n.gets) + dispatch(n.repeatType)
  override def visitRepeatType(n: RepeatType): String = dispatch(n.id) + dispatch(n.unsignedInt)
  override def visitRunInGroup(n: RunInGroup): String = dispatch(n.kw) + dispatch(n.choice)
  override def visitRunInParallel(n: RunInParallel): String = dispatch(n.i) + dispatch(n.p)
  override def visitRunInProgression(n: RunInProgression): String = dispatch(n.i) + dispatch(n.p)
  /**
   * The optional repeat part comes after the sequence keyword pair, so an absent repeat leaves the
   * first two parts only.
   */
  override def visitRunInSequence(n: RunInSequence): String = dispatch(n.i) + dispatch(n.s) + dispatch(n.repeat)
  override def visitRunInWhen(n: RunInWhen): String = dispatch(n.kw) + dispatch(n.parenLeft) + dispatch(n.drvc) + dispatch(n.parenRight)
  override def visitRunInWhile(n: RunInWhile): String = dispatch(n.kw) + dispatch(n.parenLeft) + dispatch(n.description) + dispatch(n.expression) + dispatch(n.parenRight)
  /**
   * The separators between list elements are stored as the first half of each moreElements pair,
   * so no comma is inserted here. This differs from the array visitors, where mkString(",")
   * supplies the commas.
   */
  override def visitScalarList(n: ScalarList): String = dispatch(n.lBracket) + dispatch(n.element) + n.moreElements.map { case (a, b) => dispatch(a) + dispatch(b) }.mkString + dispatch(n.rBracket)
  override def visitScalarListAndUnitsExpression(n: ScalarListAndUnitsExpression): String = dispatch(n.scalarList) + dispatch(n.gUnits)
  override def visitScalarListElementNumber(n: ScalarListElementNumber): String = dispatch(n.number)
  override def visitSendDataArgument(n: SendDataArgument): String = dispatch(n.idExpression) + dispatch(n.withUnits)
  override def visitSendDataDestination(n: SendDataDestination): String = dispatch(n.kw) + dispatch(n.gets) + dispatch(n.destination)
  /**
   * Additional arguments come from stored pairs, so their separators come from the AST rather than
   * being inserted here.
   */
  override def visitSendDataType(n: SendDataType): String = dispatch(n.kw) + dispatch(n.service) + dispatch(n.destination) + dispatch(n.parenLeft) + dispatch(n.argument) + n.moreArguments.map { case (a, b) => dispatch(a) + dispatch(b) }.mkString + dispatch(n.parenRight)
  override def visitService(n: Service): String = dispatch(n.kw) + dispatch(n.gets) + dispatch(n.service)
  override def visitSettingTypeChoice1outputArg(n: SettingTypeChoice1outputArg): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.gets) + dispatch(n.idExpr)
  override def visitSettingTypeChoice1set(n: SettingTypeChoice1set): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.gets) + dispatch(n.expression)
  override def visitSettingTypeChoice2(n: SettingTypeChoice2): String = dispatch(n.id) + dispatch(n.idStr)
  override def visitStringLiteralExpression(n: StringLiteralExpression): String = dispatch(n.value)
  /**
   * Fragments after the first are written from stored pairs in order; an empty moreFrags list
   * leaves only the keyword, severity, service and first fragment.
   */
  override def visitSyslogType(n: SyslogType): String = dispatch(n.kw) + dispatch(n.severity) + dispatch(n.service) + dispatch(n.fragment) + n.moreFrags.map { case (a, b) => dispatch(a) + dispatch(b) }.mkString
  override def visitSyslogFragmentString(n: SyslogFragmentString): String = dispatch(n.string)
  override def visitSyslogFragmentIdExpression(n: SyslogFragmentIdExpression): String = dispatch(n.qidOrId) + dispatch(n.withUnits)
  /**
   * Text is produced only here; every other visitor just concatenates child results. For example,
   * preWs " ", lexeme "mission" and postWs "\n" give " mission\n".
   */
  override def visitTerminal(n: Terminal): String = n.preWs + n.lexeme + n.postWs

  override def visitTestCode(n: TestCode): String = dispatch(n.kw) + dispatch(n.valgrind) + dispatch(n.openBlock) + dispatch(n.code) + dispatch(n.closeBlock)
  /**
   * A timeout block writes its choices through the same MATypeChoice helper as missions and
   * aggregates, framed by its block delimiters.
   */
  override def visitTimeoutBlock(n: TimeoutBlock): String = dispatch(n.openBlock) + n.choices.map(dispatchMATypeChoice).mkString + dispatch(n.closeBlock)
  override def visitTimeoutType(n: TimeoutType): String = dispatch(n.kw) + dispatch(n.duration) + dispatch(n.block)
  /**
   * endWs is a plain string appended as-is after the mission element, so any text following the
   * element's last terminal is kept in the output.
   */
  override def visitTethysLTopLevel(n: TethysLTopLevel): String = dispatch(n.missionElem) + n.endWs
  override def visitTouchType(n: TouchType): String = dispatch(n.kw) + dispatch(n.id) + dispatch(n.runInGroup) + dispatch(n.openBlock) + n.touches.map(dispatch(_)).mkString + dispatch(n.closeBlock)
  override def visitUnaryOpExpression(n: UnaryOpExpression): String = dispatch(n.op) + dispatch(n.expression)
  /**
   * Both parts are dispatched as nodes, so their whitespace comes from their terminals.
   */
  override def visitWithUnits(n: WithUnits): String = dispatch(n.kw) + dispatch(n.units)
}

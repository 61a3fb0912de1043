/*
 * Walks a parsed TethysL mission or aggregate statement by statement and stops at the first
 * problem, which it returns as an EFMI carrying position, expected and found text, and
 * suggestions. Along the way it registers defines with the NameResolver and writes resolved units,
 * array declarations and resolved ids back onto AST nodes. It also records smart annotations on
 * the TethysLSource for keywords, definitions and units. Resolver state is shared across the whole
 * walk: each mission, aggregate and behavior enters its own namespace and leaves it in a finally
 * block, and nr.macroInfo is set only while a macro's body is validated. Inserted files are
 * compiled by a fresh TethysLCore, and a companion-object map of files currently being inserted,
 * reset by prepareForFullCompile, turns a repeated insert into an error.
 */
package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.ParseResultSuccess
import org.pritador.tethysl.core.TethysLCore
import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.core.parsing.ast.*
import org.pritador.tethysl.core.CompileResultFailure
import org.pritador.tethysl.core.CompileResultSuccess
import org.pritador.tethysl.core.parsing.units.{
    BooleanUnitInfo,
    BoolBaseUnit,
    SecondUnitInfo,
    UnitInfo,
    UnknownUnitInfo
}

import scala.util.control.NonFatal
import scala.util.matching.Regex

object AstValidator {
  /**
   * Maps each file being inserted to the element and index it was inserted from. Because the map
   * lives on the companion object, every AstValidator instance reads and writes the same map.
   * validateInsert adds a file before compiling it and removes it afterwards, so an entry exists
   * only while that insert is being validated, and any other insert of the same file in that
   * window is reported as recursive.
   */
  private var insertions: Map[String, Inserter] = Map.empty[String, Inserter]
  /**
   * Empties the shared insertion map. Entries left over from earlier validation would otherwise
   * stay in this process-wide map, so clearing it before a new full compile stops them from making
   * a later insert of the same file look recursive.
   */
  def prepareForFullCompile(): Unit = {
    insertions = Map.empty[String, Inserter]
  }
}

/**
 * Class that validates a TethysL AST
 *
 * @param topLevel
 *   AST top level
 * @param source
 *   TethysL source text
 * @param nr
 *   Name resolver for this AST
 */
class AstValidator(
    topLevel: TethysLTopLevel,
    source: TethysLSource,
    nr: NameResolver
) {

    /**
     * When true, assignment and insert-statement unit checks accept a base-unit mismatch if either
     * side's units are unknown, and only a mismatch between two known units is reported. For
     * example, assigning an unknown-unit expression to a setting with known units passes.
     */
    private val allowUnknownUnit = true

    /**
     * Validation starts at the top-level mission element, and the returned result carries the name
     * resolver whether it succeeds or fails.
     */
    def validateTethysLTopLevel: AstValidationResult = validateMissionElement(topLevel.missionElem)

    /**
     * Dispatches on the two kinds of top-level element. A MissionType and an AggregateType each
     * run their own ordered checks inside a fresh namespace.
     */
    def validateMissionElement(element: MissionElem): AstValidationResult = element match {
        case mt: MissionType   => validateMissionType(mt)
        case at: AggregateType => validateAggregateType(at)
    }

    /**
     * Validates a mission in a fixed order: input defines, output defines, end-run-group, then
     * choices, stopping at the first error. Defines come first because validateDefineArgs
     * registers each name with the resolver, which lets expressions in the end group and in the
     * choices resolve those names.
     */
    private def validateMissionType(typ: MissionType): AstValidationResult = {
        val MissionType(kw, _, _, _, _, defineArgs, defineOutput, endRunGroup, choices, _) = typ

        // Declared as defs so that the Option.get inside them runs only after the isDefined guards
        // below. Evaluating them eagerly would throw on a mission that has no output define or no
        // end-run-group.
        def valDefineOutput =
            validateDefineArgs(defineOutput.get, isOutput = true)
        def valEndRunGroup = validateEndRunGroup(endRunGroup.get)
        def valChoice(c: MATypeChoice) = validateMATypeChoice(c)

        // The keyword is recorded before any check, so it is annotated even when validation fails.
        source.addSmartKeyword(kw)
        // Every name defined below is scoped to this mission's namespace. The finally block pops
        // it on every exit, including the early returns from inside the loops, so a failed mission
        // never leaves the resolver one level too deep.
        nr.enterNamespace(typ)
        try {
            // Define blocks are validated in source order, so names from an earlier block are
            // already registered when a later block's expressions are checked.
            for define <- defineArgs do
                validateDefineArgs(define) match
                    case Some(efmi) => return FailureAstValidationResult(nr, efmi)
                    case _          => {}
            end for
            if (defineOutput.isDefined)
                valDefineOutput match
                    case Some(efmi) => return FailureAstValidationResult(nr, efmi)
                    case None       => {}
            if (endRunGroup.isDefined)
                valEndRunGroup match
                    case Some(efmi) => return FailureAstValidationResult(nr, efmi)
                    case None       => {}
            for c <- choices do
                valChoice(c) match
                    case Some(efmi) => return FailureAstValidationResult(nr, efmi)
                    case None       => {}

            // The mission element is recorded as a smart entry only after all of its parts have
            // passed.
            source.addSmart(SmartMissionElem(typ))
            SuccessAstValidationResult(nr)
        } finally {
            nr.exitNamespace()
        }
    }

    /**
     * Adapts validateExpression to the Option style used by the statement-level checks and
     * discards the units on success.
     */
    private def valExpr(expression: Expression): Option[EFMI] = {
        validateExpression(expression) match
            case Left(efmi) => Some(efmi)
            case Right(_)   => None
    }

    private def validateRunInGroup(runInGroup: RunInGroup): Option[EFMI] = {
        validateRunInGroupChoice(runInGroup.choice)
    }

    /**
     * Only the when and while forms carry a condition to validate. A sequence is checked only when
     * its repeat count is an identifier, and parallel and progression have nothing to check.
     */
    private def validateRunInGroupChoice(choice: RunInGroupChoice): Option[EFMI] = {
        choice match
            case RunInWhen(_, _, drvc, _) =>
                valExpr(drvc.expression)
            case RunInWhile(_, _, _, expression, _) =>
                valExpr(expression)
            case RunInSequence(_, _, repeat) => {
                repeat match
                    // A repeat given as a literal has no id and needs no name lookup, so only the
                    // identifier form is resolved here.
                    case Some(repeatChoice) if repeatChoice.repeatType.id.isDefined => {
                        val id         = repeatChoice.repeatType.id.get
                        val unquotedId = id.lexeme
                        nr.resolveId(unquotedId) match
                            case Right(se) => {
                                // The definition link is recorded before the unit check, so the
                                // reference is annotated even when the check below rejects it.
                                source.addSmart(SmartWithDefinition(id, se))
                                // The resolved symbol must carry count units. A repeat naming a
                                // variable whose unitInfo is not a count yields this error, with
                                // found text of the form "<id> of type <unit name>".
                                if !se.unitInfo.isCount then
                                    Some(
                                        EFMI(
                                            errCode = "Not unsigned integer or identifier of type 'count'",
                                            index = id.index,
                                            expected = "Unsigned integer or identifier of type 'count'",
                                            found = s"${unquotedId} of type ${se.unitInfo.name}",
                                            lexeme = Some(id.lexeme)
                                        )
                                    )
                                else None
                            }
                            // An identifier that does not resolve gets the same error code as a
                            // wrongly typed one. The found text is only the lexeme because there
                            // is no unit to report.
                            case Left(_) =>
                                Some(
                                    EFMI(
                                        errCode = "Not unsigned integer or identifier of type 'count'",
                                        index = id.index,
                                        expected = "Unsigned integer or identifier of type 'count'",
                                        found = id.lexeme,
                                        lexeme = Some(id.lexeme)
                                    )
                                )
                    }
                    case _ => None
            }
            case RunInParallel(_, _)    => None
            case RunInProgression(_, _) => None
    }

    /**
     * Wraps validateAggregateType0, which returns an Option so that aggregates nested in choices
     * and macros can reuse it without building result objects.
     */
    private def validateAggregateType(typ: AggregateType): AstValidationResult = {
        validateAggregateType0(typ) match
            case None       => SuccessAstValidationResult(nr)
            case Some(efmi) => FailureAstValidationResult(nr, efmi)
    }

    /**
     * Checks the aggregate's identifier against any enclosing macro before entering its namespace.
     * It then validates defines, output defines, end-run-group, preemptive condition, run-in-group
     * and choices, in that order, and the first error stops the walk.
     */
    private def validateAggregateType0(typ: AggregateType): Option[EFMI] = {

        val AggregateType(
          kw,
          gid,
          _,
          _,
          _,
          defineArgs,
          defineOutput,
          runInGroup,
          endRunGroup,
          preemptive,
          choices,
          _
        ) = typ

        def valDefineOutput =
            validateDefineArgs(defineOutput.get, isOutput = true)
        def valRunInGroup =
            validateRunInGroup(runInGroup)
        def valEndRunGroup = validateEndRunGroup(endRunGroup.get)
        // valExpr1 calls preemptive.get, so like the other defs it is evaluated only inside its
        // isDefined guard.
        def valExpr1       = validateExpression(preemptive.get.expression)
        def valChoice(c: MATypeChoice) =
            validateMATypeChoice(c)

        source.addSmartKeyword(kw)
        // Each keyword held in runInGroup.kw is annotated, and nothing is annotated when it holds
        // none.
        for k <- runInGroup.kw do source.addSmartKeyword(k)

        // Check whether ID has a $ and if so, whether it has the right pattern
        // for the enclosing macro
        gid match
            case None => {}
            // Only identifiers containing a $ are checked here. A plain identifier is accepted
            // both inside and outside a macro.
            case Some(aggregateGid) =>
                if aggregateGid.lexeme.contains("$") then
                    // Inside a macro the identifier needs exactly one $, a non-empty prefix before
                    // it, and a suffix equal to the macro variable without its leading $. With
                    // macro variable $i, Leg$i passes (pieces Leg and i), $i fails for lacking a
                    // prefix, Leg$j fails as an unknown macro identifier, and Leg$i$i fails for
                    // having two dollars.
                    nr.macroInfo match {
                        case Some(info) => {
                            // `split` takes a regex, so the `$` is escaped to be matched
                            // literally. The -1 limit keeps an empty piece after a trailing `$`.
                            val pieces      = aggregateGid.lexeme.split("\\$", -1)
                            // The dollar count is taken from the characters, not from the pieces.
                            // Once the count is exactly 1, the split yields exactly two pieces, so
                            // pieces(1) below is always present.
                            val numOfDollar = aggregateGid.lexeme.count(c => c == '$')
                            if numOfDollar != 1 then
                                return Some(
                                    EFMI(
                                        errCode = "Too many $$s",
                                        index = aggregateGid.index,
                                        expected = "A single $",
                                        found = s"Too many $$s, found $numOfDollar",
                                        lexeme = Some(aggregateGid.lexeme)
                                    )
                                )
                            else if pieces(0) == "" then
                                return Some(
                                    EFMI(
                                        errCode = s"Macro variable without a prefix",
                                        index = aggregateGid.index,
                                        expected = "Prefix for aggregate identifier",
                                        found = s"Macro variable without a prefix",
                                        lexeme = Some(aggregateGid.lexeme)
                                    )
                                )
                            else if pieces(1) != info.gid.lexeme.drop(1) then
                                return Some(
                                    EFMI(
                                        errCode = s"Unknown macro identifier",
                                        index = aggregateGid.index,
                                        expected =
                                            s"Macro identifier ${info.gid.lexeme}",
                                        found = s"Unknown macro identifier $$${pieces(1)}",
                                        lexeme = Some(aggregateGid.lexeme)
                                    )
                                )
                        }
                        // Outside any macro, an identifier containing a $ is rejected, since there
                        // is no macro variable for it to refer to.
                        case None =>
                            return Some(
                                EFMI(
                                    errCode =
                                        s"Identifier without a $$ outside of a macro",
                                    index = aggregateGid.index,
                                    expected = s"Identifier with a $$ within a macro",
                                    found = s"Identifier, ${aggregateGid.lexeme} without a $$ outside of a macro",
                                    lexeme = Some(aggregateGid.lexeme)
                                )
                            )
                    }

        // The namespace is entered only after the identifier checks, so their early returns need
        // no cleanup. From here on, the finally block pops the namespace on every exit.
        nr.enterNamespace(typ)
        try {
            for d <- defineArgs do
                validateDefineArgs(d) match
                    case Some(efmi) => return Some(efmi)
                    case _          => {}
            end for
            if defineOutput.isDefined then
                valDefineOutput match
                    case Some(efmi) => return Some(efmi)
                    case _          => {}
            if endRunGroup.isDefined then
                valEndRunGroup match
                    case Some(efmi) => return Some(efmi)
                    case _          => {}
            if preemptive.isDefined then
                valExpr1 match
                    case Left(efmi) => return Some(efmi)
                    case _          => {}

            // The run-in-group is validated after the defines, output and end group, at a point
            // where this aggregate's own defines are already registered with the resolver.
            valRunInGroup match
                case Some(efmi) => return Some(efmi)
                case _          => {}
            end match

            for c <- choices do
                valChoice(c) match
                    case Some(efmi) => return Some(efmi)
                    case _          => {}
            end for

            // The aggregate is recorded only on success. Nested choices have already recorded
            // their own elements by this point.
            source.addSmart(SmartMissionElem(typ))
            None

        } finally {
            nr.exitNamespace()
        }
    }

    /**
     * Validates a macro header and then its body aggregate with the macro set as context. The
     * header rules, checked in order, are: no enclosing macro, an identifier that starts with $
     * and is more than just $, an upper bound above the lower bound, fewer than 100 steps between
     * the bounds, and no further $ after the first character.
     */
    private def validateAggregateMacro(makro: AggregateMacro): Option[EFMI] = {
        source.addSmartKeyword(makro.kw)

        // nr.macroInfo holds a single macro, so any macro met while it is already set is reported
        // as nested.
        nr.macroInfo match {
            case Some(info) =>
                Some(
                  EFMI(
                    errCode = s"Nested macro",
                    index = makro.kw.index,
                    expected = s"No enclosing macros",
                    found = s"Nested macro within a macro with identifier ${info.gid.lexeme}",
                    lexeme = Some(makro.kw.lexeme)
                  )
                )
            // Check whether ID starts with a $
            case None =>
                if !makro.gid.lexeme.startsWith("$") then
                    Some(
                      EFMI(
                        errCode = s"Not a $$-prefixed identifier",
                        index = makro.gid.index,
                        expected = "Identifier that starts with \"$\"",
                        found = makro.gid.lexeme,
                        lexeme = Some(makro.gid.lexeme)
                      )
                    )
                // Check whether ID has nothing after the $
                else if makro.gid.lexeme == "$" then
                    Some(
                      EFMI(
                        errCode = s"No identifier after $$",
                        index = makro.gid.index,
                        expected = "Identifier after $",
                        found = "Only $",
                        lexeme = Some(makro.gid.lexeme)
                      )
                    )
                // Check whether the upper bound is larger than lower bound
                else if makro.upperBound.lexeme.toInt <= makro.lowerBound.lexeme.toInt then
                    Some(
                      EFMI(
                        errCode = s"Invalid bounds",
                        index = makro.upperBound.index,
                        expected = "Upper bound greater than lower bound",
                        found = "Upper bound is less than or equal to lower bound",
                        lexeme = Some(makro.upperBound.lexeme)
                      )
                    )
                // Check whether the macro has only 100 or less substitutions
                else if makro.upperBound.lexeme.toInt - makro.lowerBound.lexeme.toInt >= 100 then
                    Some(
                      EFMI(
                        errCode = s"Too many macro expansions",
                        index = makro.lowerBound.index,
                        expected = "Macro size of 100 iterations or less",
                        found =
                            s"Macro of size ${makro.upperBound.lexeme.toInt - makro.lowerBound.lexeme.toInt + 1} iterations",
                        lexeme = Some(makro.lowerBound.lexeme)
                      )
                    )
                // Check whether the macro has $ only at the beginning of the macro variable
                else if makro.gid.lexeme.drop(1).contains("$") then
                    Some(
                      EFMI(
                        errCode = s"Invalid macro variable",
                        index = makro.gid.index,
                        expected = "$ only at beginning of a macro variable",
                        found =
                            s"$$ found in the middle or end of identifier ${makro.gid.lexeme}",
                        lexeme = Some(makro.gid.lexeme)
                      )
                    )
                else
                    // macroInfo is set only while the body is validated, and this is what lets
                    // validateAggregateType0, validateArrayAccess and validateNumberExpression
                    // accept $-identifiers. Resetting it to None afterwards restores the earlier
                    // state, because this branch is only reached when no macro was set.
                    nr.macroInfo = Some(makro)
                    val results = validateAggregateType0(makro.aggregate)
                    nr.macroInfo = None
                    results
        }

    }

    /**
     * Handles the two end-run-group forms. A break needs a boolean condition. A timeout needs a
     * duration that is either an exact duration literal or a resolvable identifier, followed by
     * the choices of its optional block.
     */
    private def validateEndRunGroup(erg: EndRunGroup): Option[EFMI] = {

        erg match {
            case EndRunGroupBreak(bt) =>
                source.addSmartKeyword(bt.kws.head)
                // Passing BoolBaseUnit only matters if the condition is an undefined identifier:
                // validateRhsIdExpression then offers as suggestions only the settings whose
                // effective base unit matches.
                validateExpression(bt.expression, Some(BoolBaseUnit)) match
                    case Left(efmi) => Some(efmi)
                    case Right(unitInfo) =>
                        // Any result that is not boolean is rejected. A bare numeric variable
                        // fails, while a comparison, which validateRelExpression types as boolean,
                        // passes.
                        if unitInfo.isBoolean then None
                        else
                            Some(
                                EFMI(
                                    errCode = "Not a boolean expression",
                                    index = bt.expression.index,
                                    expected = "Boolean expression",
                                    found = s"Invalid expression: ${unitInfo.effectiveBaseUnit}",
                                    lexeme = bt.expression.getRegion(source.text)
                                )
                            )
            case EndRunGroupTimeout(tt: TimeoutType) =>
                val td = tt.duration
                source.addSmartKeyword(tt.kw)
                val dur = td.duration.lexeme

                // A lexeme that matches the exact-duration pattern as a whole is accepted without
                // lookup, and anything else is treated as a name. For example, P1D30M matches,
                // while PT1H does not (the pattern has no T), so PT1H must resolve as an
                // identifier.
                dur match
                    case exactDurationRegex(_*) => {}
                    case _ =>
                        nr.resolveId(dur) match
                            case Left(_) =>
                                return Some(
                                    EFMI(
                                        errCode = "Not an exact duration or a valid identifier",
                                        index = td.duration.index,
                                        found = s"$dur: Not an exact duration or a valid identifier",
                                        lexeme = Some(dur)
                                    )
                                )
                            // A resolved identifier is accepted as it is and annotated with its
                            // definition.
                            case Right(se) =>
                                source.addSmart(SmartWithDefinition(td.duration, se))

                // Choices in the timeout block go through the same dispatcher as mission choices,
                // so they may themselves contain aggregates, behaviors, inserts and so on.
                for block <- tt.block do
                    for c <- block.choices do
                        validateMATypeChoice(c) match
                            case Some(efmi) => return Some(efmi)
                            case _          => {}
                None
        }
    }

    /**
     * Matches P followed by optional day, hour, minute and second parts, in that order. Each part
     * is a run of digits, optionally followed by any one character and a further run of digits. A
     * lone P also matches, because every part is optional.
     */
    private val exactDurationRegex: Regex = """P(\d+(.\d+)?D)?(\d+(.\d+)?H)?(\d+(.\d+)?M)?(\d+(.\d+)?S)?""".r

    /**
     * Validates a define or output block. For each argument, in order, it rejects a name already
     * defined in the current namespace and rejects a name that looks like an element of an
     * existing array. It then validates the initializing expression and registers the name with
     * its units. For array declarations it finally checks the index names, the bounds, the size
     * and the shape of the initializer.
     */
    private def validateDefineArgs(
        defineArgs: DefineArgs,
        isOutput: Boolean = false
    ): Option[EFMI] = {
        source.addSmartKeyword(defineArgs.kw)
        // Duplicates are looked up as a QID formed from the current namespace element's id and the
        // argument's id.
        val prefix = nr.currentNamespaceElem.id

        for arg <- defineArgs.args do
            val qid = QID(prefix, arg.id)

            // Check if already defined
            nr.resolveQid(qid) match
                case Right(_) =>
                    return Some(
                      EFMI(
                        errCode = "Duplicate identifier",
                        index = arg.gid.index,
                        found =
                            s"${arg.id}: Duplicate identifier in ${if isOutput then "output" else "argument"} definition",
                        lexeme = Some(arg.id)
                      )
                    )
                case _ => {}

            // Check if named like an element of an array, i.e., the array's identifier followed by an index within its bounds
            val allMatches = """(.*\D)(\d+)""".r.findAllIn(arg.id)
            while allMatches.hasNext do
                // next() has to be called before group(), because group() reads the groups of the
                // current match.
                allMatches.next()
                nr.resolveId(allMatches.group(1)) match
                    case Right(se) if se.arrayInfo.isDefined =>
                        val arrayDecl = se.arrayInfo.get
                        if allMatches
                                .group(2)
                                .toInt <= arrayDecl.upperBound.lexeme.toInt && allMatches
                                .group(2)
                                .toInt >= arrayDecl.lowerBound.lexeme.toInt
                        then
                            return Some(
                              EFMI(
                                errCode = s"Invalid variable name for array",
                                index = arg.gid.index,
                                expected =
                                    s"Variable cannot be named with the same root as an array if followed by a number within the bounds of that array",
                                found =
                                    s"Variable has the same name as the array '${allMatches.group(1)}' with a suffix between ${arrayDecl.lowerBound.lexeme} and ${arrayDecl.upperBound.lexeme}",
                                lexeme = Some(qid.toString)
                              )
                            )
                    case _ => {}
            end while

            // The name is registered only after its expression validates, so that expression
            // cannot resolve the name being declared, while later arguments can. Registration
            // comes before the array checks below, so an array whose bounds are then rejected has
            // already been added.
            validateExpression(arg.expression) match
                case Left(efmi) => return Some(efmi)
                case Right(units) =>
                    nr.addDefineArg(arg.id, units, isOutput, arg.arrayOption, Some(arg -> source))

                    arg.arrayOption match
                        case None => {} // Do nothing
                        case Some(arrayDecl) =>
                            val lowerBound = arrayDecl.lowerBound
                            val upperBound = arrayDecl.upperBound
                            val rBracket   = arrayDecl.rBracket
                            // Each index the array will occupy is spelled as the array name
                            // followed by the number, and none of these names may already be
                            // defined. Declaring v over 0 to 2 checks v0, v1 and v2. If the lower
                            // bound exceeds the upper bound the range is empty, this loop checks
                            // nothing, and the bounds error below reports the problem.
                            for i <- lowerBound.lexeme.toInt to upperBound.lexeme.toInt do
                                val idx = s"${arg.id}$i"
                                nr.resolveId(idx) match
                                    case Right(se) =>
                                        return Some(
                                          EFMI(
                                            errCode =
                                                s"Array identifier interferes with previously-defined variables",
                                            index = arg.gid.index,
                                            expected =
                                                s"Array identifier whose indices do not interfere with previously-defined variables",
                                            found =
                                                s"Array cannot use index $i due to the previously defined ${se.qid.id}",
                                            lexeme = Some(qid.toString)
                                          )
                                        )
                                    case Left(_) => {}
                            end for

                            // As with macros, equal bounds are rejected and the span must stay
                            // below 100, so an array holds 2 to 100 elements. For example, bounds
                            // 0 to 100 report size 101. The reported region runs from the
                            // identifier to the closing bracket of the declaration.
                            if lowerBound.lexeme.toInt >= upperBound.lexeme.toInt then
                                return Some(
                                  EFMI(
                                    errCode = s"Invalid array bounds",
                                    index = upperBound.index,
                                    found =
                                        s"Invalid array bounds: Upper Bound is less than or equal to lower bound of array in array declaration for ${arg.id}",
                                    lexeme = Some(upperBound.lexeme)
                                  )
                                )
                            else if upperBound.lexeme.toInt - lowerBound.lexeme.toInt >= 100
                            then
                                return Some(
                                  EFMI(
                                    errCode = s"Array too large",
                                    index = arg.gid.index,
                                    expected =
                                        s"Array size must be less than or equal to 100",
                                    found =
                                        s"Array too large; found array of size ${1 + upperBound.lexeme.toInt - lowerBound.lexeme.toInt}",
                                    lexeme = Some(
                                      source.text.substring(
                                        arg.gid.index,
                                        rBracket.index + 1
                                      )
                                    )
                                  )
                                )

                            end if
                            // An array initializer must have exactly upper minus lower plus one
                            // elements, so bounds 1 to 3 need 3 elements.
                            arg.expression match
                                case expr: ArrayExpression =>
                                    val elements =
                                        upperBound.lexeme.toInt - lowerBound.lexeme.toInt + 1
                                    if expr.size != elements then
                                        return Some(
                                          EFMI(
                                            errCode =
                                                s"Array size does not conform to declaration",
                                            index = expr.openTerminal.index,
                                            expected =
                                                s"Array with $elements elements to conform to declaration",
                                            found = s"Array with ${expr.size} elements",
                                            lexeme = Some(
                                              source
                                                  .text
                                                  .substring(
                                                    expr.openTerminal.index,
                                                    expr.closeTerminal.index + 1
                                                  )
                                            )
                                          )
                                        )
                                    end if

                                    // For a ranges initializer, the first range's lower bound must
                                    // match the declaration's lower bound. The comparison is
                                    // between lexemes, so it is textual: 1 and 01 count as
                                    // different.
                                    expr match
                                        case aux: ArrayRangesExpression =>
                                            val areLower = aux.iras.head.indexRange.lowerBound
                                            if areLower.lexeme != lowerBound.lexeme
                                            then
                                                return Some(
                                                  EFMI(
                                                    errCode =
                                                        s"Lower bound does not conform to declaration",
                                                    index = areLower.index,
                                                    expected =
                                                        s"Lower bound ${lowerBound.lexeme} to conform to declaration",
                                                    found =
                                                        s"Lower bound ${areLower.lexeme}",
                                                    lexeme = Some(areLower.lexeme)
                                                  )
                                                )
                                        case _ => {}
                                case _ => {}
        end for
        None
    }

    /**
     * Central dispatcher for expressions. Each branch returns the expression's UnitInfo or the
     * first error found beneath it. expectedBaseUnit is forwarded only to plain identifiers, where
     * it narrows the suggestions for an undefined name.
     */
    private def validateExpression(
        expression: Expression,
        expectedBaseUnit: Option[String] = None
    ): Either[EFMI, UnitInfo] = {
        expression match {
            case e: CustomUriExpression => validateIdQualifiedExpression(e)
            case expr: IdExpression =>
                validateRhsIdExpression(expr, expectedBaseUnit)
            case expr: ParenExpression => validateParenExpression(expr)
            case expr: UnaryOpExpression =>
                validateUnaryOpExpression(expr)
            case expr: ArithExpression => validateArithExpression(expr)
            case expr: RelExpression   => validateRelExpression(expr)
            case expr: BoolLiteralExpression =>
                validateBoolLiteralExpression(expr)
            case expr: StringLiteralExpression =>
                validateStringLiteralExpression(expr)
            case expr: ElapsedNoArgExpression =>
                validateElapsedNoArgExpression(expr)
            case expr: NumberExpression => validateNumberExpression(expr)
            case expr: ScalarListAndUnitsExpression =>
                validateScalarListAndUnitsExpression(expr)
            case expr: ArrayExpression => validateArrayExpression(expr)
        }
    }

    /**
     * Both helpers store the units on the AST node as well as returning them. Later checks read
     * e.unitInfo back from the node; for instance, the outputArg check takes a define's units from
     * its expression.
     */
    private def okUnknownUnits(e: Expression): Either[EFMI, UnitInfo] = {
        e.unitInfo = UnknownUnitInfo
        Right(e.unitInfo)
    }

    private def okUnits(e: Expression, units: UnitInfo): Either[EFMI, UnitInfo] = {
        e.unitInfo = units
        Right(e.unitInfo)
    }

    /**
     * Used where a qualified or plain identifier may appear, such as the left side of an assign or
     * a syslog fragment. Unlike validateRhsIdExpression, a plain id here falls back to behavior
     * settings.
     */
    private def validateQidOrIdExpression(e: QidOrIdExpression): Either[EFMI, UnitInfo] = {
        e match
            case expr: IdExpression => validateIdExpression(expr)
            case expr: CustomUriExpression =>
                validateIdQualifiedExpression(expr)
    }

    /**
     * Validates an identifier used as a value. An unprefixed id must resolve through the name
     * resolver, without the behavior-setting fallback used by validateIdExpression. An id with one
     * colon prefix goes to the prefixed lookup, and an id with several prefixes is logged and
     * accepted with unknown units.
     */
    private def validateRhsIdExpression(
        e: IdExpression,
        expectedBaseUnit: Option[String] = None
    ): Either[EFMI, UnitInfo] = {
        e.ps.toList match
            case Nil => {
                // On this path a plainly resolved id is always marked as an argument.
                val isArg = true
                nr.resolveId(e.id) match
                    case Right(se) =>
                        source.addSmart(SmartWithDefinition(e, se))
                        e.arrayInfo = se.arrayInfo
                        validateArrayAccess(e, se) match
                            case Some(efmi) => Left(efmi)
                            case None =>
                                e.isArg = isArg
                                okUnits(e, se.unitInfo)
                    case Left(_) =>
                        // The suggestion list for an undefined name holds every known setting, or
                        // only those whose effective base unit equals expectedBaseUnit when one is
                        // given. In a break condition, for example, only boolean settings are
                        // offered. Keys are sorted so the list comes out in a stable order.
                        val validSettings =
                            if expectedBaseUnit.isDefined then
                                nr.getAllSettings.filter((_, se) =>
                                    se.unitInfo.effectiveBaseUnit == expectedBaseUnit.get
                                )
                            else nr.getAllSettings

                        val expectedList = validSettings.keys.toSeq.sorted

                        Left(
                          EFMI(
                            errCode = "Undefined identifier",
                            index = e.index,
                            found = s"${e.id}: Undefined identifier",
                            lexeme = Some(e.id),
                            expectedList = expectedList
                          )
                        )
            }
            case ps :: Nil =>
                validateColonPrefixedIdExpression(e, ps.prefix)
            // Identifiers with two or more colon prefixes are not checked. They pass with
            // UnknownUnitInfo, which the arithmetic, relational and assignment checks accept
            // against any unit.
            case _ => {
                scribe.warn(s"multiple colon IDs not validated: ${e.fullId}")
                Right(UnknownUnitInfo)
            }
    }

    /**
     * Same prefix handling as validateRhsIdExpression, except that an unprefixed id which is not a
     * variable gets a second chance as a behavior setting.
     */
    private def validateIdExpression(e: IdExpression): Either[EFMI, UnitInfo] = {
        e.ps.toList match
            case Nil       => validateIdExpressionNoPrefix(e)
            case ps :: Nil => validateColonPrefixedIdExpression(e, ps.prefix)
            case _ => {
                scribe.warn(s"multiple colon IDs not validated: ${e.fullId}")
                Right(UnknownUnitInfo)
            }
    }

    /**
     * First tries a normal name: a match marks the expression as an argument and records a
     * ResolvedId carrying the symbol's isOutput flag. Otherwise the id is looked up as a behavior
     * setting. Success marks it as not an argument and returns the setting's units; failure
     * reports an undefined identifier whose suggestions merge both lookups.
     */
    private def validateIdExpressionNoPrefix(e: IdExpression): Either[EFMI, UnitInfo] = {
        nr.resolveId(e.id) match
            case Right(se) =>
                source.addSmart(SmartWithDefinition(e, se))
                e.isArg = true
                e.arrayInfo = se.arrayInfo
                e.resolvedIdOpt = Some(ResolvedId(e.id, se.isOutput))
                validateArrayAccess(e, se) match
                    case Some(efmi) =>
                        Left(efmi)
                    case None =>
                        okUnits(e, se.unitInfo)
            case Left(notResolved) =>
                nr.resolveBehaviorSetting(e) match
                    case Left(resolved) =>
                        // Merging through sets removes names offered by both lookups before the
                        // list is sorted.
                        val combined =
                            (resolved.expectedList.toSet ++ notResolved
                                .expectedList
                                .toSet).toSeq.sorted
                        Left(
                          EFMI(
                            errCode = "Undefined identifier",
                            index = e.index,
                            found = s"${e.id}: Undefined identifier",
                            lexeme = Some(e.id),
                            expectedList = combined
                          )
                        )
                    case Right(m) =>
                        e.isArg = false
                        e.resolvedIdOpt = m.resolvedId.map(x => ResolvedId(x))
                        Right(m.unitInfo)
    }

    /**
     * Resolves prefix:id as a qualified name, and the resolver says whether it is an argument.
     * Arguments get an in-file definition link, anything else an external-definition annotation
     * keyed by the QID. Array access is checked before either annotation, so a bad index leaves
     * the reference unannotated.
     */
    private def validateColonPrefixedIdExpression(
        e: IdExpression,
        prefix: String
    ): Either[EFMI, UnitInfo] = {
        val qid = QID(prefix, e.id)
        nr.resolvePrefixedId(qid) match
            case Right(r) =>
                val se    = r.se
                val isArg = r.isArg
                validateArrayAccess(e, se) match
                    case Some(efmi) => Left(efmi)
                    case None =>
                        if !isArg then
                            source.addSmartExternalDef(e, qid)
                        else
                            source.addSmart(SmartWithDefinition(e, se))
                        e.isArg = isArg
                        okUnits(e, se.unitInfo)
            case Left(notResolved) =>
                Left(
                  EFMI(
                    errCode = "Undefined prefixed identifier",
                    index = e.index,
                    found = s"${qid.toString}: Undefined prefixed identifier",
                    lexeme = Some(qid.toString),
                    expectedList = notResolved.expectedList
                  )
                )
    }

    /**
     * Only the customUri qualification is accepted. Its value carries no units, so UnknownUnitInfo
     * is returned.
     */
    private def validateIdQualifiedExpression(
        e: CustomUriExpression
    ): Either[EFMI, UnitInfo] = e.qualification.lexeme match
        case "customUri" =>
            source.addSmartKeyword(e.qualification)
            Right(UnknownUnitInfo)
        case found =>
            Left(
              EFMI(
                errCode = "Not a customUri",
                index = e.index,
                found = s"$found: Not a customUri",
                lexeme = Some(found)
              )
            )

    /**
     * Checks the array shape of an assignment's two sides before their units are compared. An
     * array literal may go only to a whole array with the same element count, and a non-array
     * value may go to an array element or a plain variable but not to an array root. With a
     * declared over 1 to 3: a = three elements passes, a = four elements fails, a[2] = a literal
     * fails, a = a scalar fails, and a[2] = a scalar passes.
     */
    private def leftRightCompatible(
        lhs: IdExpression,
        lhsSymbol: SymbolEntry,
        rhs: Expression
    ): Option[EFMI] = {

        rhs match
            case e: ArrayExpression =>
                lhsSymbol.arrayInfo match
                    case Some(arrayInfo) =>
                        lhs.arrayAccess match
                            case None =>
                                // The element count implied by the declaration includes both
                                // bounds.
                                val expectedSize =
                                    arrayInfo.upperBound.lexeme.toInt - arrayInfo.lowerBound.lexeme.toInt + 1
                                if expectedSize != e.size then
                                    Some(
                                      EFMI(
                                        errCode = s"Invalid " +
                                            s"number of elements in array",
                                        index = lhs.gid.index,
                                        expected = s"$expectedSize elements in array expression",
                                        found = s"${e.size} elements",
                                        lexeme = Some(e.openTerminal.lexeme)
                                      )
                                    )
                                else
                                    // On success the left expression is tagged with the array
                                    // declaration, so the node carries its bounds from here on.
                                    lhs.arrayInfo = lhsSymbol.arrayInfo
                                    None
                                end if
                            case Some(_) =>
                                Some(
                                  EFMI(
                                    errCode = s"Array expression assigned to array element",
                                    index = lhs.gid.index,
                                    expected = s"Non-nested array assignment",
                                    found =
                                        s"Array access on left-hand side and array expression on right hand side.",
                                    lexeme = Some(lhs.gid.lexeme)
                                  )
                                )
                    case None =>
                        Some(
                          EFMI(
                            errCode = s"Array expression assigned to non-array variable",
                            index = rhs.index,
                            expected = s"Simple expression",
                            found = "Array expression assigned to non-array variable",
                            lexeme = Some(e.openTerminal.lexeme)
                          )
                        )
            case _ =>
                lhsSymbol.arrayInfo match
                    case Some(_) =>
                        lhs.arrayAccess match
                            case None =>
                                Some(
                                  EFMI(
                                    errCode =
                                        s"Simple expression assigned to root of an array",
                                    index = rhs.index,
                                    expected = s"Array expression or array access",
                                    found = "Simple expression assigned to root of an array",
                                    lexeme = Some(lhs.gid.lexeme)
                                  )
                                )
                            case Some(_) =>
                                lhs.arrayInfo = lhsSymbol.arrayInfo
                                None
                    case None => None

    }

    /**
     * Checks an array subscript on an identifier against the symbol's declaration. A numeric index
     * must lie within the inclusive bounds. A non-numeric index is allowed only inside a macro,
     * must be the macro variable itself, and the macro's whole range must fit inside the array.
     * With bounds 0 to 9, index 10 fails; inside macro $i over 1 to 5, a[$i] passes, but over 0 to
     * 10 it fails.
     */
    private def validateArrayAccess(e: IdExpression, se: SymbolEntry): Option[EFMI] = {

        e.arrayAccess match
            case None => None
            case Some(arrayAccessType) =>
                val arrayIndex = arrayAccessType.arrayIndex
                se.arrayInfo match
                    case Some(info) =>
                        val lowerBound = info.lowerBound
                        val upperBound = info.upperBound
                        if isAllDigits(arrayIndex.lexeme) then
                            if arrayIndex.lexeme.toInt > upperBound.lexeme.toInt || arrayIndex
                                    .lexeme
                                    .toInt < lowerBound.lexeme.toInt
                            then
                                Some(
                                  EFMI(
                                    errCode = s"Invalid array index",
                                    index = arrayIndex.index,
                                    expected =
                                        s"Array index between ${lowerBound.lexeme.toInt} and ${upperBound.lexeme.toInt}",
                                    found = s"Array index ${arrayIndex.lexeme.toInt}",
                                    lexeme = Some(e.gid.lexeme)
                                  )
                                )
                            else None
                        else
                            // Test whether the identifier is the same as
                            // defined in the enclosing macro
                            nr.macroInfo match
                                case Some(macroInfo) =>
                                    if arrayIndex.lexeme != macroInfo.gid.lexeme
                                    then
                                        Some(
                                          EFMI(
                                            errCode =
                                                s"Unknown identifier for macro identifier",
                                            index = arrayIndex.index,
                                            expected =
                                                s"Digits or the macro identifier ${macroInfo.gid.lexeme} expected",
                                            found = s"Unknown identifier ${arrayIndex.lexeme}",
                                            lexeme = Some(arrayIndex.lexeme)
                                          )
                                        )
                                    else if macroInfo
                                            .lowerBound
                                            .lexeme
                                            .toInt < lowerBound.lexeme.toInt || macroInfo
                                            .upperBound
                                            .lexeme
                                            .toInt > upperBound.lexeme.toInt
                                    then
                                        Some(
                                          EFMI(
                                            errCode = s"Out of bounds array access",
                                            index = arrayIndex.index,
                                            expected =
                                                s"Array access beween ${lowerBound.lexeme.toInt} to ${upperBound.lexeme.toInt}",
                                            found =
                                                s"Out of bounds array access from ${macroInfo.lowerBound.lexeme.toInt} to ${macroInfo.upperBound.lexeme.toInt}",
                                            lexeme = Some(arrayIndex.lexeme)
                                          )
                                        )
                                    else None
                                case None =>
                                    Some(
                                      EFMI(
                                        errCode = s"Identifier outside of a macro block",
                                        index = arrayIndex.index,
                                        expected = "Identifier within a macro block",
                                        found = "Identifier outside of a macro block",
                                        lexeme = Some(arrayIndex.lexeme)
                                      )
                                    )
                    // A subscript on a symbol without array info is an error, and this EFMI leaves
                    // errCode at its default.
                    case None =>
                        Some(
                          EFMI(
                            index = e.gid.index,
                            expected = "Some array info",
                            found = "None",
                            lexeme = Some(e.gid.lexeme)
                          )
                        )

    }

    /**
     * forall is true on an empty string, so an empty lexeme counts as all digits.
     */
    private def isAllDigits(x: String): Boolean = x forall Character.isDigit

    /**
     * Parentheses add nothing to typing: the inner expression's units are returned.
     */
    private def validateParenExpression(e: ParenExpression): Either[EFMI, UnitInfo] = {
        validateExpression(e.expression)
    }

    /**
     * Validates the operand first, so errors inside it are reported before operator errors, then
     * types the result by operator, matched case-insensitively. !, not and isnan give boolean, abs
     * keeps the operand's units, elapsed gives seconds, and any other operator is rejected.
     */
    private def validateUnaryOpExpression(
        e: UnaryOpExpression
    ): Either[EFMI, UnitInfo] = {
        val op: Terminal   = e.op
        val e0: Expression = e.expression
        val opName         = op.lexeme

        source.addSmartKeyword(op)

        val unitInfo: UnitInfo = validateExpression(e0) match
            case Right(unitInfo) => unitInfo
            case Left(efmi)      => return Left(efmi)

        // Declared lazy so that it runs, and writes e.unitInfo, only for the ! and not cases;
        // evaluated eagerly, it would write to the node before the other branches ran. An unknown
        // operand is accepted and the result typed boolean, a known non-boolean operand is an
        // error, and a boolean operand passes its units on to the result.
        lazy val validate = if unitInfo.isUnknown then okUnits(e, BooleanUnitInfo)
        else if !unitInfo.isBoolean then
            Left(
              EFMI(
                errCode = "Invalid argument type for unary operator",
                index = e0.index,
                expected = s"Valid argument type for `$opName` operator",
                found = s"Invalid argument type for `$opName` operator: ${unitInfo.effectiveBaseUnit}",
                lexeme = e0.getRegion(source.text)
              )
            )
        else
            e.unitInfo = unitInfo
            Right(e.unitInfo)

        // Used for isnan. Strings and booleans are rejected, and anything else, including unknown
        // units, yields boolean.
        def validateOperationWithIllegalBoolOrString =
            if unitInfo.isUnknown then okUnits(e, BooleanUnitInfo)
            else if List("string", "bool") contains unitInfo.effectiveBaseUnit then
                Left(
                  EFMI(
                    errCode = s"Invalid argument type for unary operator",
                    index = e0.index,
                    expected = s"Valid argument for $opName operator",
                    found = s"Invalid argument type for $opName operator: ${unitInfo.effectiveBaseUnit}",
                    lexeme = e0.getRegion(source.text)
                  )
                )
            else okUnits(e, BooleanUnitInfo)

        opName.toLowerCase() match
            // elapsed validates its operand a second time and then types the result as seconds,
            // whatever the operand's units.
            case "elapsed" =>
                validateExpression(e.expression) match
                    case Left(efmi) => return Left(efmi)
                    case Right(u) =>
                        return okUnits(e, SecondUnitInfo)

            case "!"   => validate
            case "not" => validate
            case "abs" =>
                // abs preserves units: unknown stays unknown, and a numeric quantity keeps its own
                // units.
                if unitInfo.isUnknown then okUnknownUnits(e)
                else if List("string", "bool") contains unitInfo.effectiveBaseUnit then
                    Left(
                      EFMI(
                        errCode = s"Invalid argument type for unary operator",
                        index = e0.index,
                        expected = s"Valid argument for $opName operator",
                        found = s"Invalid argument type for $opName operator: ${unitInfo.effectiveBaseUnit}",
                        lexeme = e0.getRegion(source.text)
                      )
                    )
                else okUnits(e, unitInfo)
            case "isnan" =>
                validateOperationWithIllegalBoolOrString
            case _ =>
                return Left(
                  EFMI(
                    errCode = s"Invalid unary operator",
                    index = e.index,
                    expected = s"Valid unary operator",
                    found = s"Invalid unary operator: $opName",
                    lexeme = e.getRegion(source.text)
                  )
                )
        end match

    }

    /**
     * Shared error for an array literal used as an operand. The reported region covers the
     * literal's source text.
     */
    private def arrayOperandError(e: ArrayExpression): Either[EFMI, UnitInfo] = Left(
      EFMI(
        errCode = s"Array operand not valid in binary operation",
        index = e.openTerminal.index,
        found = s"Array operand not valid in binary operation.",
        lexeme = e.getRegion(source.text)
      )
    )

    /**
     * The first operator fixes the result units: `and` or `or` (also `&&`, `||`) give boolean,
     * anything else gives the left operand's units. Each right operand must share that base unit
     * unless either side is unknown. Example: `x + y` with both in metres yields x's units, and
     * `a and b` yields boolean.
     */
    private def validateArithExpression(e: ArithExpression): Either[EFMI, UnitInfo] = {

        val (left: Expression, ops: Seq[(Terminal, Expression)]) =
            (e.left, e.ops)

        // The left operand is validated before the array test, so an error inside an array literal
        // is reported in preference to the array-operand error.
        val leftUnits =
            validateExpression(left) match
                case Left(efmi) => return Left(efmi)
                case Right(a)   => a

        left match
            case l: ArrayExpression => return arrayOperandError(l)
            case _                  => {}

        // Only the first operator chooses the result units, and later operators do not change
        // them. In a + b and c the first operator is +, so the result has a's units and c must
        // share that base unit.
        val unitInfo: UnitInfo = ops match
            case head +: _ =>
                head._1.lexeme match
                    case "&&" | "and" => BooleanUnitInfo
                    case "||" | "or"  => BooleanUnitInfo
                    case _    => leftUnits
            case _ => leftUnits

        // Each right operand is validated before its array test, in the same way as the left one.
        for (_, e0) <- ops do
            val rightUnits =
                validateExpression(e0) match
                    case Left(efmi) => return Left(efmi)
                    case Right(a)   => a
            // Need to prevent array operands
            e0 match
                case a: ArrayExpression => return arrayOperandError(a)
                case _                  => {}
            // Base units are compared only when both sides are known, so an unknown on either side
            // skips the check for that operand. For a and b the result is boolean, so b must have
            // a boolean base unit unless its units are unknown.
            if !unitInfo.isUnknown && !rightUnits.isUnknown then
                if unitInfo.effectiveBaseUnit != rightUnits.effectiveBaseUnit then
                    return Left(
                      EFMI(
                        errCode = s"Incompatible base units",
                        index = e0.index,
                        expected = s"Compatible units in arithmetic expression",
                        found = s"Incompatible base units: ${leftUnits.effectiveBaseUnit} and ${rightUnits.effectiveBaseUnit}",
                        lexeme = e0.getRegion(source.text)
                      )
                    )
                end if
            end if
        end for
        okUnits(e, unitInfo)

    }

    /**
     * Literal and no-argument nodes already carry their units; validating them only annotates
     * keywords and returns those units.
     */
    private def validateBoolLiteralExpression(
        e: BoolLiteralExpression
    ): Either[EFMI, UnitInfo] = {
        source.addSmartKeyword(e.value)
        Right(e.unitInfo)
    }

    private def validateStringLiteralExpression(
        e: StringLiteralExpression
    ): Either[EFMI, UnitInfo] = {
        Right(e.unitInfo)
    }

    private def validateElapsedNoArgExpression(
        e: ElapsedNoArgExpression
    ): Either[EFMI, UnitInfo] = {
        source.addSmartKeyword(e.kw)
        Right(e.unitInfo)
    }

    /**
     * Validates the unit suffix and stores it on the node, then checks macro placeholders: a value
     * starting with $ is allowed only inside a macro and must equal its variable. With macro $i,
     * $i passes and $j fails. The units are stored before the placeholder check, so they stay on
     * the node even when it fails.
     */
    private def validateNumberExpression(e: NumberExpression): Either[EFMI, UnitInfo] = {
        validateUnits(e.gUnits) match
            case Left(efmi) => Left(efmi)
            case Right(u) =>
                e.unitInfo = u
                if e.value.lexeme.startsWith("$") then
                    nr.macroInfo match {
                        case None =>
                            Left(
                              EFMI(
                                errCode = s"Number not within a macro",
                                index = e.index,
                                found = s"'${e.value.lexeme}' not within a macro",
                                lexeme = e.getRegion(source.text)
                              )
                            )
                        case Some(macroInfo) =>
                            if macroInfo.gid.lexeme != e.value.lexeme then
                                Left(
                                  EFMI(
                                    errCode = s"Not the macro variable",
                                    index = e.index,
                                    found =
                                        s"'${e.value.lexeme}' is not the macro variable '${macroInfo.gid.lexeme}'",
                                    lexeme = e.getRegion(source.text)
                                  )
                                )
                            else Right(u)
                    }
                else Right(u)
    }

    private def validateScalarListAndUnitsExpression(
        e: ScalarListAndUnitsExpression
    ): Either[EFMI, UnitInfo] = {
        validateUnits(e.gUnits) match
            case Left(efmi) => Left(efmi)
            case Right(u) =>
                e.unitInfo = u
                Right(u)
    }

    private def validateArrayExpression(e: ArrayExpression): Either[EFMI, UnitInfo] = e match {

        case e: ArrayExplicitExpression => validateArrayExplicitExpression(e)
        case e: ArrayRangesExpression   => validateArrayRangesExpression(e)
    }

    /**
     * The first element fixes the units, and they are stored on the node before the remaining
     * elements are checked. Each later element's UnitInfo must equal the first one's, a stricter
     * test than the base-unit comparison used for arithmetic.
     */
    private def validateArrayExplicitExpression(
        e: ArrayExplicitExpression
    ): Either[EFMI, UnitInfo] = {

        val unitInfo = validateExpression(e.elements.head) match
            case Right(aUnitInfo) => aUnitInfo
            case Left(efmi)       => return Left(efmi)
        end unitInfo

        e.unitInfo = unitInfo
        // Check all elements and report an error if not compatible
        for elmt <- e.elements.tail do
            val nextUnitInfo = validateExpression(elmt) match
                case Right(r)   => r
                case Left(efmi) => return Left(efmi)
            end nextUnitInfo
            if nextUnitInfo != unitInfo then
                return Left(
                  EFMI(
                    errCode = s"Not a compatible element in array",
                    index = elmt.index,
                    expected = s"Element with units: ${unitInfo.name}",
                    found = s"Found element with units: ${nextUnitInfo.name}",
                    lexeme = elmt.getRegion(source.text)
                  )
                )
        end for
        Right(unitInfo)
    }

    /**
     * Each range must start one past the previous range's upper bound and carry a value whose unit
     * name matches that of the first range. Ranges 1..3 then 4..6 pass, while 1..3 then 5..6 fails
     * with expected lower bound 4. This single test rejects both gaps and overlaps.
     */
    private def validateArrayRangesExpression(
        e: ArrayRangesExpression
    ): Either[EFMI, UnitInfo] = {

        val unitInfo = validateIndexRangeAssignment(e.iras.head) match
            case Right(aUnitInfo) => aUnitInfo
            case Left(efmi)       => return Left(efmi)
        end unitInfo

        // Tracks the end of the last accepted range, starting from the first range's upper bound.
        var previousUpperBound = e.iras.head.indexRange.upper
        for ira <- e.iras.tail do
            val iraUnitInfo = validateIndexRangeAssignment(ira) match
                case Left(efmi) => return Left(efmi)
                case Right(u)   => u
            if ira.indexRange.lower != previousUpperBound + 1 then
                return Left(
                  EFMI(
                    errCode = "Invalid lower bound in array",
                    index = ira.indexRange.lowerBound.index,
                    expected = s"Lower bound " + (previousUpperBound + 1).toString,
                    found =
                        s"Unexpected lower bound '" + ira.indexRange.lowerBound.lexeme + "'",
                    lexeme = Some(ira.indexRange.lowerBound.lexeme)
                  )
                )
            // Units are compared here by name, not by effective base unit.
            if iraUnitInfo.name != unitInfo.name then
                return Left(
                  EFMI(
                    errCode = "Incompatible units",
                    index = ira.expression.index,
                    expected = s"Unit '" + unitInfo.name + "'",
                    found = s"Unexpected unit '" + iraUnitInfo.name + "'",
                    lexeme = ira.expression.getRegion(source.text)
                  )
                )
            previousUpperBound = ira.indexRange.upper
        end for
        Right(unitInfo)
    }

    /**
     * Checks the range bounds first and then the value. An explicit array value must have as many
     * elements as the range covers.
     */
    private def validateIndexRangeAssignment(
        ira: IndexRangeAssignment
    ): Either[EFMI, UnitInfo] = {
        validateIndexRange(ira.indexRange) match
            case Some(efmi) => return Left(efmi)
            case _          => {}
        end match

        val res = validateExpression(ira.expression) match
            case Right(u) => u
            case Left(efmi) =>
                return Left(efmi)

        ira.expression match
            case aux: ArrayExplicitExpression =>
                if aux.size != ira.indexRange.size then
                    return Left(
                      EFMI(
                        errCode = s"Invalid array size",
                        index = aux.openTerminal.index,
                        expected = s"Array with " + ira.indexRange.size + " elements",
                        found = s"Array with " + aux.size.toString + " elements",
                        lexeme = Some(
                          source
                              .text
                              .substring(aux.openTerminal.index, aux.closeTerminal.index + 1)
                        )
                      )
                    )
            case _ => {}

        Right(res)
    }

    /**
     * A range needs its lower bound strictly below its upper bound, so a single-index range such
     * as 2..2 is rejected. The error region runs from the first character of the lower bound to
     * the last character of the upper bound.
     */
    private def validateIndexRange(ir: IndexRange): Option[EFMI] = {
        if ir.lower >= ir.upper then
            val lowerIndex = ir.lowerBound.index
            val upperIndex = ir.upperBound.index + ir.upperBound.lexeme.length
            Some(
              EFMI(
                errCode = "Invalid array bounds",
                index = lowerIndex,
                expected = "Lower bound less than upper bound",
                found = "Invalid array bounds",
                lexeme = Some(source.text.substring(lowerIndex, upperIndex))
              )
            )
        else None
    }

    /**
     * Delegates the check of the unit name to the resolver. Valid units are annotated on the
     * source, and invalid ones produce the resolver's suggestion list.
     */
    private def validateUnits(gUnits: Terminal): Either[EFMI, UnitInfo] = {
        val units = gUnits.lexeme
        nr.validateUnits(units) match
            case Right(u) =>
                source.addSmart(SmartUnit(gUnits, u))
                Right(u)
            case Left(expected) =>
                Left(
                  EFMI(
                    errCode = "Invalid unit",
                    index = gUnits.index,
                    found = s"$units: Invalid unit",
                    lexeme = Some(units),
                    expectedList = expected
                  )
                )
    }

    /**
     * A relational node without a right side is simply its left expression and takes its units.
     * With a comparison, neither side may be an array literal. The result is boolean when either
     * side's units are unknown or when both base units match, and an error otherwise.
     */
    private def validateRelExpression(e: RelExpression): Either[EFMI, UnitInfo] = {
        val (left: Expression, rightOpt: Option[(Terminal, Expression)]) = (e.left, e.right)
        val leftUnits = validateExpression(left) match
            case Right(u)   => u
            case Left(efmi) => return Left(efmi)
        end leftUnits

        def allGood = okUnits(e, BooleanUnitInfo)

        rightOpt match
            case None =>
                e.unitInfo = leftUnits
                Right(e.unitInfo)
            case Some((_, r)) =>
                left match
                    case l: ArrayExpression => return arrayOperandError(l)
                    case _                  => {}
                val exRight: Expression = r match
                    case aux: ArrayExpression => return arrayOperandError(aux)
                    case aux                  => aux
                val rightUnits = validateExpression(exRight) match
                    case Right(u)   => u
                    case Left(efmi) => return Left(efmi)

                (leftUnits.isUnknown || rightUnits.isUnknown) match
                    case true => allGood
                    case false =>
                        // Base units rather than full units are compared, so two quantities
                        // sharing a base unit may be compared even when their units differ.
                        if leftUnits.effectiveBaseUnit != rightUnits.effectiveBaseUnit then
                            Left(
                              EFMI(
                                errCode = s"Incompatible units in relational expression",
                                index = e.index,
                                expected = s"Compatible units in relational expression",
                                found = s"Incompatible base units: ${leftUnits.effectiveBaseUnit} and ${rightUnits.effectiveBaseUnit}",
                                lexeme = e.getRegion(source.text)
                              )
                            )
                        else allGood

    }

    /**
     * Aggregates go through validateAggregateType0 directly, so a nested aggregate yields an
     * Option rather than a result object.
     */
    private def validateMATypeChoice(mtc: MATypeChoice): Option[EFMI] = {
        mtc match
            case MATypeChoiceAggregate(aggregateType) => validateAggregateType0(aggregateType)
            case MATypeChoiceAggregateMacro(aggregateMacro) =>
                validateAggregateMacro(aggregateMacro)
            case MATypeChoiceBehavior(behavior) => validateBehavior(behavior)
            case MATypeChoiceCall(call)            => validateCall(call)
            case MATypeChoiceInsert(insert)        => validateInsert(insert)
            case MATypeChoiceReadData(readData)    => validateReadData(readData)
            case c: MATypeChoiceReadDatum          => validateReadDatum(c.readDatum)
            case c: MATypeChoiceSendData           => validateSendData(c.sendData)
            case c: MATypeChoiceSysLog             => validateSysLog(c.syslog)
            case c: MATypeChoiceAssign             => validateAssign(c.assign)
            case c: MATypeChoiceTouch              => validateTouch(c.touch)
    }

    /**
     * Resolves the behavior by name and stores the resolution on the node. Inside the behavior's
     * namespace it then validates the run-in-group, the end-run-group and the settings, in that
     * order, stopping at the first error.
     */
    private def validateBehavior(behavior: Behavior): Option[EFMI] = {

        def validateSetting(
            behaviorDefs: Seq[SymbolAndUnitInfo],
            setting: SettingType
        ): Option[EFMI] = {

            // Handles the outputArg and set statements. Each one produces a pair of left and right
            // units, and the pair is then checked for compatible base units.
            def validateSetting1(s1: SettingTypeChoice1): Option[EFMI] = {

                // The left side of outputArg must be an output defined by the top-level mission
                // element, not by any nested aggregate. Its units are read from the define's
                // expression node, where validation stored them.
                def validateLhsOutputArg(
                    idExpr: IdExpression
                ): Either[EFMI, UnitInfo] = {
                    val id = idExpr.id
                    topLevel.missionElem.defineOutput match {
                        case None =>
                            Left(
                              EFMI(
                                errCode =
                                    s"Invalid output reference " + "as none defined by enclosing behavior",
                                index = idExpr.index,
                                found =
                                    s"This ${topLevel.missionElem.what} does not define any output",
                                lexeme = idExpr.getRegion(source.text)
                              )
                            )
                        case Some(defineArgs) =>
                            defineArgs.args.find(_.id == id) match {
                                case Some(defArg) =>
                                    defArg.symbolEntryOpt match {
                                        case Some(se) =>
                                            source.addSmart(SmartWithDefinition(idExpr, se))
                                        // A missing symbol entry is only logged, and the units are
                                        // still taken from the define's expression.
                                        case None =>
                                            scribe.warn(
                                              s"DefineArg expected to be with SymbolEntry already"
                                            )
                                    }
                                    Right(defArg.expression.unitInfo)
                                case None =>
                                    Left(
                                      EFMI(
                                        errCode = s"Not a defined output",
                                        index = idExpr.index,
                                        found =
                                            s"'$id' is not a defined output in this ${topLevel.missionElem.what}",
                                        lexeme = idExpr.getRegion(source.text),
                                        expectedList = defineArgs.args.map(_.id)
                                      )
                                    )
                            }
                    }
                }

                // Builds the error used whenever an outputArg right side is not one of the
                // behavior's output URIs, and offers those URIs as suggestions.
                def rhsErr(idExprRhs: IdExpression): Option[EFMI] = {
                    val lexeme = idExprRhs.getRegion(source.text)
                    val expectedList = behavior
                        .resolvedBehavior
                        .outputUris

                    val found =
                        s"'${lexeme.get}' is not an OutputURI defined by the enclosing " +
                            s"behavior '${behavior.gid.lexeme}'"

                    Some(
                      EFMI(
                        errCode =
                            "Not an OutputURI defined by enclosing behavior",
                        index = idExprRhs.index,
                        found = found,
                        lexeme = idExprRhs.getRegion(source.text),
                        expectedList = expectedList
                      )
                    )
                }

                val (kw, idExpr1, expression1) = (s1.kw, s1.id, s1.expression)
                val id = idExpr1.id
                source.addSmartKeyword(kw)

                val lhRhs: (UnitInfo, UnitInfo) = kw.lexeme match
                    case "outputArg" =>
                        // An outputArg inside a behavior that has no output URIs is reported on
                        // the keyword before either side is examined.
                        if behavior.resolvedBehavior.outputUris.isEmpty then
                            return Some(
                              EFMI(
                                errCode =
                                    s"Invalid output reference as none defined by " + "enclosing behavior",
                                index = kw.index,
                                found =
                                    s"Invalid outputArg statement as the enclosing " + s"behavior '${behavior.gid.lexeme}' does not define any OutputURIs",
                                lexeme = s1.getRegion(source.text)
                              )
                            )
                        val lhsUnits =
                            validateLhsOutputArg(idExpr1) match
                                case Left(efmi)   => return Some(efmi)
                                case Right(uinfo) => uinfo
                        expression1 match
                            case idExprRhs: IdExpression =>
                                val units = validateIdExpression(idExprRhs) match
                                    case Left(efmi) =>
                                        return Some(efmi)
                                    case Right(u) => u
                                source.addSmartBehaviorSetting(
                                  behavior,
                                  idExprRhs
                                )
                                // The right side's full id comes from its resolution when one
                                // exists, and otherwise from its text. Everything before the last
                                // dot is taken as the behavior name, so Behave.depthOut gives
                                // Behave, and an id without a dot has no behavior name and is
                                // rejected.
                                val fullSettingIdRhs =
                                    idExprRhs.resolvedIdOpt match
                                        case Some(resolvedRhsId) =>
                                            resolvedRhsId.id
                                        case None =>
                                            idExprRhs.fullId
                                val idx: Int =
                                    fullSettingIdRhs.lastIndexOf('.')
                                val behaviorNameRhsOpt: Option[String] =
                                    if idx >= 0 then
                                        Some(fullSettingIdRhs.substring(
                                          0,
                                          idx
                                        ))
                                    else None
                                behaviorNameRhsOpt match
                                    case None => return rhsErr(idExprRhs)
                                    case Some(behaviorNameRhs) =>
                                        // Two conditions follow: the named behavior must be the
                                        // enclosing one, and the full id must be one of its output
                                        // URIs.
                                        if behaviorNameRhs != behavior
                                                .gid
                                                .lexeme
                                        then
                                            return rhsErr(idExprRhs)
                                        if !behavior
                                                .resolvedBehavior
                                                .isOutputUri(
                                                  fullSettingIdRhs
                                                )
                                        then
                                            return rhsErr(idExprRhs)
                                        val exprUnits = units
                                        // Only an unprefixed left identifier has its resolution
                                        // copied onto the statement and is recorded as a used
                                        // setting with the right side's units.
                                        if idExpr1.ps.isEmpty then
                                            s1.resolvedIdOpt = idExpr1.resolvedIdOpt
                                            nr.addUsedSetting(idExpr1.id, exprUnits)
                                        (lhsUnits, exprUnits)
                            case _ =>
                                // A right side that is not a plain identifier cannot name an
                                // output URI, so it is rejected with the behavior's definitions as
                                // suggestions.
                                val expectedList = behaviorDefs.map(_.symbol)
                                return Some(
                                  EFMI(
                                    errCode = "RHS of outputArg not a setting in the behavior",
                                    index = expression1.index,
                                    found = "RHS of outputArg is not a setting in the behavior",
                                    lexeme = expression1.getRegion(source.text),
                                    expectedList = expectedList
                                  )
                                )

                    case "set" =>
                        // set looks the left id up among this behavior's definitions, and only
                        // after a match is the right side validated. An unknown setting is
                        // therefore reported before any error in its value.
                        nr.resolveBehaviorSetting(behaviorDefs, idExpr1) match
                            case Right(m) =>
                                val exprUnits =
                                    validateExpression(expression1) match {
                                        case Left(efmi)   => return Some(efmi)
                                        case Right(uinfo) => uinfo
                                    }
                                source.addSmartBehaviorSetting(behavior, idExpr1)
                                // The statement records the setting's resolved id, marked as not
                                // an output.
                                s1.resolvedIdOpt = m.resolvedId.map(ResolvedId(_, false))
                                nr.addUsedSetting(id, exprUnits)
                                (m.unitInfo, exprUnits)
                            case Left(resolved) =>
                                val expectedList = resolved.expectedList.sorted
                                return Some(
                                    EFMI(
                                        errCode = s"Invalid identifier for behavior setting",
                                        index = idExpr1.index,
                                        found =
                                            s"${idExpr1.id}: Invalid identifier for behavior setting",
                                        lexeme = idExpr1.getRegion(source.text),
                                        expectedList = expectedList
                                    )
                                )

                    case _ =>
                        // Any keyword other than outputArg or set is treated as an internal error
                        // and thrown, rather than reported as an EFMI.
                        throw new AssertionError(s"Unexpected: validateSetting1: kw='${kw.lexeme}'")

                val expectedBaseUnit = lhRhs._1.effectiveBaseUnit
                val foundBaseUnit = lhRhs._2.effectiveBaseUnit

                // With allowUnknownUnit set, a mismatch is reported only when both sides have
                // known units. With the flag false, a mismatch involving an unknown unit would be
                // reported as well.
                if expectedBaseUnit != foundBaseUnit && (!allowUnknownUnit || (!lhRhs
                        ._1
                        .isUnknown && !lhRhs._2.isUnknown))
                then
                    Some(
                      EFMI(
                        errCode = s"Incompatible units in assignment",
                        index = idExpr1.index,
                        expected =
                            s"Assignment of expression with base unit '$expectedBaseUnit'",
                        found = s"Incompatible units in assignment: Assignment of expression " +
                            s"with base unit '$foundBaseUnit'",
                        lexeme = idExpr1.getRegion(source.text)
                      )
                    )
                else None
                end if
            }

            // Validates the setting id as an identifier with the behavior-setting fallback. A
            // string value needs no check, while an identifier value must resolve as a plain
            // value. The setting is annotated before validation, so it is marked even when it
            // fails.
            def validateSetting2(s2: SettingTypeChoice2): Option[EFMI] = {
                val SettingTypeChoice2(id1, idStr) = s2
                source.addSmartBehaviorSetting(behavior, id1)
                validateIdExpression(id1) match
                    case Left(efmi) => Some(efmi)
                    case _ =>
                        idStr match
                            case _: IdStrString => None
                            case id: IdStrIdExpression =>
                                validateRhsIdExpression(id.idExpression) match {
                                    case Left(efmi) => Some(efmi)
                                    case _          => None
                                }
            }

            setting match
                case setting: SettingTypeChoice1 => validateSetting1(setting)
                case setting: SettingTypeChoice2 => validateSetting2(setting)
        }

        val Behavior(kw, gid, _, block) = behavior
        source.addSmartKeyword(kw)
        // Each run-in-group keyword of the block is annotated before the behavior is resolved.
        for k <- block.runInGroup.kw do source.addSmartKeyword(k)

        // An unknown behavior name stops validation before the namespace is entered, and the
        // resolver supplies the suggestions.
        val rb: ResolvedBehavior =
            nr.resolveBehavior(gid.lexeme) match
                case Right(r) => r
                case Left(resolved) =>
                    val unquoted = resolved.id
                    val expectedList = resolved.expectedList
                    return Some(
                      EFMI(
                        errCode = "Undefined behavior",
                        index = gid.index,
                        found = s"$unquoted: Undefined behavior",
                        lexeme = Some(unquoted),
                        expectedList = expectedList
                      )
                    )
        end rb

        val behaviorDefs = rb.behaviorDefs

        // Stored before the settings are validated, because the outputArg checks read
        // behavior.resolvedBehavior for its output URIs.
        behavior.resolvedBehavior = rb

        // Same enter, try and finally pattern as for missions and aggregates, so every exit pops
        // the namespace.
        nr.enterNamespace(behavior)
        try {
            validateRunInGroup(block.runInGroup) match
                case Some(efmi) => return Some(efmi)
                case None       => {}
            if block.endRunGroup.isDefined then
                validateEndRunGroup(block.endRunGroup.get) match
                    case Some(efmi) => return Some(efmi)
                    case None       => {}
            for setting <- block.settings do
                validateSetting(behaviorDefs, setting) match
                    case Some(efmi) => return Some(efmi)
                    case None       => {}

            // The behavior is recorded only after all of its parts have passed.
            source.addSmartBehavior(behavior)
            None
        } finally {
            nr.exitNamespace()
        }
    }

    /**
     * A call is valid when the resolver accepts its unquoted target id. Otherwise the error lists
     * every insert and aggregate name known to the resolver, sorted.
     */
    private def validateCall(call: CallType): Option[EFMI] = {
        val CallType(kw, refId, _, _, _) = call
        source.addSmartKeyword(kw)
        val id = cutil.unquote(refId.str.lexeme)
        if nr.okCalledRefId(id) then None
        else
            val allKeys = nr.getAllInserts.keySet ++ nr.getAllAggregates.keySet
            val expectedList = allKeys.toSeq.sorted

            // The error index is one past the start of the string literal, which lines it up with
            // the unquoted id.
            Some(
              EFMI(
                errCode = s"Invalid call",
                index = refId.str.index + 1,
                found = s"$id: Invalid inserted mission or aggregate for the call",
                lexeme = Some(id),
                expectedList = expectedList
              )
            )

    }

    /**
     * Validates an insert in four steps. It rejects a file inserting itself, rejects a file
     * already being inserted, compiles the inserted file and compares it with this one, and
     * finally drops the file's entry from the shared insertion map if this call added it.
     */
    private def validateInsert(insert: InsertType): Option[EFMI] = {
        val InsertType(kw, gfile, idOpt, blockOpt) = insert
        source.addSmartKeyword(kw)
        // The inserted file name is annotated before any check, so it is marked even when the
        // insert is rejected.
        source.addSmart(SmartInsert(gfile))

        val index = gfile.index
        val file  = cutil.unquote(gfile.lexeme)

        // Compiles the inserted script and checks it against the current one
        def compileReentrant(missionScript: String): Option[EFMI] = {
            // A fresh core compiles the inserted text. Its source URI is the root URI joined with
            // the file name, with the .tethysl extension added by cutil.addExtension.
            val comp                         = TethysLCore.create()
            val sourceUri: String            = cutil.addExtension(source.rootUri + "/" + file, ".tethysl")
            val tethyslSource: TethysLSource = TethysLSource(
              missionScript,
              file,
              Some(RootUriAndSourceUri(source.rootUri, sourceUri))
            )

            comp.compileReentrant(tethyslSource) match
                case CompileResultSuccess(topLevel, _, subInfo, _) =>
                    // Each setting defined in the inserted file that also resolves here must have
                    // the same effective base unit. A name known in only one of the two files is
                    // not compared.
                    for (id, subEntry) <- subInfo.symbols.settings do
                        nr.resolveId(id) match
                            case Right(entry) =>
                                if entry
                                        .unitInfo
                                        .effectiveBaseUnit != subEntry
                                        .unitInfo
                                        .effectiveBaseUnit
                                then
                                    return Some(
                                      EFMI(
                                        errCode = s"Conflicting variable definition",
                                        index = index,
                                        expected =
                                            s"Not conflicting variable definition wrt inserted file",
                                        found = s"Different base unit for '${id}' in current file (${entry
                                                .unitInfo
                                                .effectiveBaseUnit}: ${entry.unitInfo}), and inserted file " +
                                            s"(${subEntry.unitInfo.effectiveBaseUnit}: ${subEntry.unitInfo})",
                                        lexeme = Some(id)
                                      )
                                    )
                                end if
                            case Left(_) => {}
                    end for
                    val typ = topLevel.missionElem

                    // The insert is registered under its explicit id, unquoted, when one is given,
                    // and otherwise under the id of the inserted file's top-level element.
                    val idForInsert = idOpt.map(i => cutil.unquote(i.str.lexeme)).getOrElse(typ.id)

                    // Registration happens before the block's statements are checked, and those
                    // statements are validated against the inserted file's symbols.
                    nr.addInsert(file, idForInsert, subInfo)
                    blockOpt match
                        case Some(block) =>
                            validateInsertStatements(block.insertStatements, subInfo.symbols)
                        case None => None
                // A failed nested compile is wrapped with the full nested failure attached, so its
                // own errors travel with this one.
                case failure: CompileResultFailure =>
                    Some(
                      EFMI(
                        errCode = s"Error in inserted mission file",
                        index = index,
                        found = s"Error in inserted mission file",
                        lexeme = Some(gfile.lexeme),
                        nested = Some(failure)
                      )
                    )
                // A parse-only result is reported as an internal error with an empty errCode.
                case _: ParseResultSuccess =>
                    Some(
                      EFMI(
                        errCode = "",
                        index = index,
                        found =
                            s"TODO should not happen: only parsing an insert. Please " + "report this bug",
                        lexeme = Some(gfile.lexeme)
                      )
                    )
            end match
        }

        // Check if a script inserts itself
        if cutil.removeExtension(source.filename) == cutil
                .removeExtension(file)
        then
            // File names are compared without their extensions, so a file named main.tethysl
            // inserting main is caught here.
            return Some(
              EFMI(
                errCode = s"Self recursion",
                index = gfile.index,
                found = s"Same script '$file' recursively inserted",
                lexeme = Some(gfile.lexeme)
              )
            )

        // Check if a script is already inserted
        val uninsert = AstValidator.insertions.get(file) match
            // A file not yet in the map is added with the current namespace element's id and this
            // insert's index, and uninsert records that this call owns the entry.
            case None =>
                AstValidator.insertions =
                    AstValidator.insertions + (file -> MissionElemInserter(
                      nr.currentNamespaceElem.id,
                      Some(index)
                    ))
                true
            // A file already in the map is still being inserted further up, so inserting it again
            // would recurse. The message says where the earlier insert came from, converting the
            // stored index into a line and column of this validator's source text.
            case Some(inserter) =>
                val insertedFromMsg = inserter match
                    case MissionElemInserter(id, index, fileOpt) =>
                        val fileInfo: Option[String] =
                            for filename <- fileOpt yield (s" file: $filename")
                        val posInfo: Option[String] =
                            for index <- index yield {
                                val position = cutil.computePositionFromIndex(source.text, index)
                                s" at line: ${position.line}, col: ${position.col}"
                            }

                        s"element with id '$id'${fileInfo.getOrElse("")}${posInfo.getOrElse("")}"
                    case RootInserter => s"(root source)"
                return Some(
                  EFMI(
                    errCode = "Recursive insertion",
                    index = index,
                    found = s"Script '$file' has already been inserted from " + insertedFromMsg,
                    lexeme = Some(gfile.lexeme)
                  )
                )

        // The script text is obtained through the resolver, and a missing file yields the
        // resolver's suggestions.
        val result: Option[EFMI] =
            nr.resolveMissionScript(file) match
                case Right(missionScript) => compileReentrant(missionScript)
                case Left(resolved) =>
                    Some(
                      EFMI(
                        errCode = s"Mission not found for insert",
                        index = index,
                        found = s"$file: mission not found",
                        lexeme = Some(gfile.lexeme),
                        expectedList = resolved.expectedList
                      )
                    )

        // The entry is removed only when this call added it, so the same file can be inserted
        // again by a later insert that is not nested inside this one.
        if uninsert then AstValidator.insertions = AstValidator.insertions - file
        end if

        result
    }

    /**
     * All keywords are annotated up front. The statements are then validated through a lazy view,
     * so collectFirst stops at the first error and the statements after it are not validated.
     */
    private def validateInsertStatements(
        insertStatements: Seq[InsertStatement],
        subSymbols: Symbols
    ): Option[EFMI] = {
        insertStatements.foreach(h => source.addSmartKeyword(h.kw))
        insertStatements
            .view
            .map(insertStatement => validateInsertStatement(subSymbols, insertStatement))
            .collectFirst { case Some(efmi) => efmi }
    }

    /**
     * Checks one assignment into a variable of the inserted file. The id must have no colon prefix
     * and must be a setting there, the array shapes must fit, any subscript must be valid, and the
     * value must validate. Its base unit must also match unless either side is unknown.
     */
    private def validateInsertStatement(
        subSymbols: Symbols,
        insertStatement: InsertStatement
    ): Option[EFMI] = {
        if insertStatement.idExpr.ps.nonEmpty then
            val fullId = insertStatement.idExpr.fullId
            return Some(
              EFMI(
                errCode = "Identifiers with colons prefixed",
                index = insertStatement.idExpr.index,
                found =
                    s"$fullId: colon-prefixed " + s"identifier not supported in inserts",
                lexeme = Some(insertStatement.id)
              )
            )

        subSymbols.settings.get(insertStatement.id) match
            case None =>
                Some(
                  EFMI(
                    errCode =
                        s"Not a variable in the inserted file",
                    index = insertStatement.idExpr.index,
                    found =
                        s"'${insertStatement.id}' is not a variable in the " + s"inserted file",
                    lexeme = Some(insertStatement.id),
                    expectedList = subSymbols
                        .settings
                        .keys
                        .toList
                  )
                )
            case Some(se) =>
                source.addSmart(
                  SmartWithDefinition(insertStatement.idExpr, se)
                )
                // The shape is checked before the value is validated, so an array literal assigned
                // to a scalar is reported even if the literal itself contains an error.
                leftRightCompatible(
                  insertStatement.idExpr,
                  se,
                  insertStatement.expression
                ) match
                    case Some(efmi) => return Some(efmi)
                    case None       => {}
                validateArrayAccess(
                  insertStatement.idExpr,
                  se
                ) match
                    case Some(efmi) =>
                        Some(efmi)
                    case None =>
                        validateExpression(
                          insertStatement.expression
                        ) match
                            case Left(efmi) =>
                                Some(efmi)
                            case Right(units) =>
                                if se
                                        .unitInfo
                                        .effectiveBaseUnit !=
                                        units.effectiveBaseUnit && (!allowUnknownUnit ||
                                        (!se.unitInfo.isUnknown && !units.isUnknown))
                                then
                                    Some(
                                      EFMI(
                                        errCode =
                                            s"Incompatible " + "units in assignment",
                                        index =
                                            insertStatement
                                                .idExpr
                                                .index,
                                        expected =
                                            s"Assignment of base unit " +
                                                s"${se.unitInfo.effectiveBaseUnit}",
                                        found =
                                            s"Assignment of base unit " +
                                                s"${units.effectiveBaseUnit}",
                                        lexeme =
                                            insertStatement
                                                .idExpr
                                                .getRegion(
                                                  source.text
                                                )
                                      )
                                    )
                                else None
    }

    /**
     * Checks a read-data statement piece by piece in source order: strategy name, while condition,
     * end-run-group, interval or period, then every identifier to be read.
     */
    private def validateReadData(readData: ReadDataType): Option[EFMI] = {
        val ReadDataType(kw, _, strategyOpt, _, _, whileOpt, endRunGroup, intPerChoiceOpt, idExpressions, _) =
            readData
        source.addSmartKeyword(kw)
        for x <- whileOpt; k <- x.kws do source.addSmartKeyword(k)
        // The unquoted strategy must be one of readDataStrategies, which also serves as the
        // suggestion list.
        if strategyOpt.isDefined then
            val strategyName = cutil.unquote(strategyOpt.get.str.lexeme)
            if !readDataStrategies.contains(strategyName) then
                return Some(
                  EFMI(
                    errCode = s"Unrecognized strategy",
                    index = strategyOpt.get.str.index,
                    found = s"$strategyName: Unrecognized strategy",
                    lexeme = Some(strategyOpt.get.str.lexeme),
                    expectedList = readDataStrategies
                  )
                )
        whileOpt match
            case None => {}
            case Some(w) =>
                valExpr(w.expression) match
                    case Some(efmi) => return Some(efmi)
                    case None       => {}
        if endRunGroup.isDefined then
            validateEndRunGroup(endRunGroup.get) match
                case Some(efmi) => return Some(efmi)
                case None       => {}
        intPerChoiceOpt match
            // An interval names an identifier and an expression, and both are validated. A period
            // has only an expression.
            case Some(IntervalChoice(t)) =>
                validateIdExpression(t.idExpression) match
                    case Left(efmi) => return Some(efmi)
                    case Right(_)   => {}
                validateExpression(t.expression) match
                    case Left(efmi) => return Some(efmi)
                    case Right(_)   => {}
            case Some(PeriodChoice(_, _, expression, _)) =>
                validateExpression(expression) match
                    case Left(efmi) => return Some(efmi)
                    case Right(_)   => {}
            case None => {}
        // Read targets go through validateIdExpression, so a behavior setting is accepted as well
        // as a variable.
        for idExpression <- idExpressions do
            validateIdExpression(idExpression) match
                case Left(efmi) => return Some(efmi)
                case Right(_)   => {}
        None
    }

    /**
     * A repeat count given as an identifier is not resolved here, while a literal count must parse
     * as an Int.
     */
    private def validateReadDatum(readDatum: ReadDatumType): Option[EFMI] = {
        val ReadDatumType(kw, _, repeat, _, _, endRunGroup, idExpression, _) =
            readDatum
        source.addSmartKeyword(kw)
        if repeat.isDefined then
            val repeatType = repeat.get.repeatType
            repeatType.id match
                case Some(_) => {}
                case None =>
                    val t = repeatType.unsignedInt.get
                    // toInt throws for values outside the Int range, such as 3000000000. NonFatal
                    // turns that exception into the error below instead of letting it escape.
                    try t.lexeme.toInt
                    catch
                        case NonFatal(_) =>
                            return Some(
                              EFMI(
                                errCode = s"Not an unsigned integer in repeat",
                                index = t.index,
                                found = s"${t.lexeme}: Invalid value for unsigned integer",
                                lexeme = Some(t.lexeme)
                              )
                            )
        if endRunGroup.isDefined then
            validateEndRunGroup(endRunGroup.get) match
                case Some(efmi) => return Some(efmi)
                case None       => {}
        validateIdExpression(idExpression) match {
            case Left(efmi) => Some(efmi)
            case _          => None
        }
    }

    /**
     * The first argument and the others are validated through a lazy view, so validation stops at
     * the first failing argument. Units, when given, are checked only for an identifier that
     * resolved.
     */
    private def validateSendData(sendData: SendDataType): Option[EFMI] = {
        val SendDataType(kw, _, _, _, argument, moreArguments, _) = sendData
        source.addSmartKeyword(kw)

        val arguments = Seq(argument) ++ moreArguments.map(_._2)
        arguments
            .view
            .map { argument =>
                val SendDataArgument(idExpression, withUnitsOpt) = argument

                validateIdExpression(idExpression) match
                    case Left(efmi) => Some(efmi)
                    case Right(_) =>
                        if withUnitsOpt.isDefined then
                            validateUnits(withUnitsOpt.get.units) match
                                case Left(efmi) => Some(efmi)
                                case Right(u)   => None
                            end match
                        else None
            }
            .collectFirst { case Some(efmi) => efmi }

    }

    /**
     * Annotates the statement, its severity and its service, then validates each identifier
     * fragment and its optional units. String fragments need no check.
     */
    private def validateSysLog(syslog: SyslogType): Option[EFMI] = {
        val SyslogType(kw, severity, service, fragment, moreFrags) =
            syslog
        source.addSmartKeyword(kw)
        source.addSmart(SmartBase(syslog))
        if severity.isDefined then
            source.addSmart(SmartTerminal(severity.get, Some("Severity of this syslog")))
        if service.isDefined then source.addSmart(SmartBase(service.get, Some("Service type")))

        val frags = Seq(fragment) ++ moreFrags.map(_._2)
        for frag <- frags do
            frag match
                case expression: SyslogFragmentIdExpression =>
                    validateQidOrIdExpression(expression.qidOrId) match
                        case Left(efmi) => return Some(efmi)
                        case Right(_)   => {}

                    // A fragment is annotated only after its identifier resolves, and before its
                    // units are checked.
                    source.addSmart(SmartBase(frag))

                    if expression.withUnits.isDefined then
                        validateUnits(expression.withUnits.get.units) match
                            case Left(efmi) => return Some(efmi)
                            case Right(_)   => {}
                        end match
                    end if
                case _: SyslogFragmentString => {}
            end match
        end for

        None
    }

    /**
     * Validates the run-in-group and then each assignment. The array shape is checked first when
     * the left side resolves, then both sides are validated, and finally their base units must
     * match unless either is unknown.
     */
    private def validateAssign(assign: AssignType): Option[EFMI] = {
        val AssignType(kw, _, runInGroup, _, assigns, _) =
            assign
        source.addSmartKeyword(kw)

        validateRunInGroup(runInGroup) match
            case Some(efmi) => return Some(efmi)
            case None       => {}
        end match

        for oneAssign <- assigns do
            val OneAssign(qidOrId, _, expression) = oneAssign

            // The shape pre-check runs only when the left side resolves. An unresolved name skips
            // it and is reported by validateQidOrIdExpression just below, and ids with several
            // prefixes are logged and skip it too.
            qidOrId match
                case e: IdExpression =>
                    e.ps.toList match
                        case p :: Nil =>
                            val qid = QID(p.prefix, e.id)
                            nr.resolvePrefixedId(qid) match
                                case Right(r) =>
                                    val se = r.se
                                    leftRightCompatible(e, se, expression) match
                                        case Some(efmi) => return Some(efmi)
                                        case None       => {}
                                case Left(_) => {}
                        case Nil =>
                            nr.resolveId(e.id) match
                                case Right(se) =>
                                    leftRightCompatible(e, se, expression) match
                                        case Some(efmi) => return Some(efmi)
                                        case None       => {}
                                case Left(_) => {}
                        case _ =>
                            scribe.warn(s"multiple colon IDs not validated: ${e.fullId}")
                case _ => {}

            end match

            // The left side is validated in full only after the shape check, and its units come
            // from this call.
            val idUnits = validateQidOrIdExpression(qidOrId) match {
                case Left(efmi) => return Some(efmi)
                case Right(u)   => u
            }

            val exprUnits = validateExpression(expression) match {
                case Left(efmi) => return Some(efmi)
                case Right(u)   => u
            }

            // For example, assigning a boolean expression to a variable with numeric units fails
            // here, while an unknown unit on either side lets the assignment through.
            if idUnits.effectiveBaseUnit != exprUnits.effectiveBaseUnit &&
                (!allowUnknownUnit || (!exprUnits.isUnknown && !idUnits.isUnknown))
            then
                return Some(
                  EFMI(
                    errCode = s"Incompatible units in assignment",
                    index = expression.index,
                    expected = s"Compatible units in assignment",
                    found = s"Cannot assign '${exprUnits
                            .effectiveBaseUnit}' to '${idUnits.effectiveBaseUnit}'",
                    lexeme = expression.getRegion(source.text)
                  )
                )
        end for
        None
    }

    /**
     * Touch accepts only identifiers with exactly one prefix, Universal, resolved through the
     * prefixed lookup. Any other form is an error whose suggestions are all universal names
     * written as Universal:name.
     */
    private def validateTouch(touch: TouchType): Option[EFMI] = {

        def validateTouchIdExpression(e: IdExpression): Either[EFMI, UnitInfo] = {
            e.ps.toList match
                case ps :: Nil if ps.prefix == "Universal" =>
                    validateColonPrefixedIdExpression(e, ps.prefix)
                case _ =>
                    Left(
                      EFMI(
                        errCode = "Not a Universal identifier",
                        index = e.index,
                        found = s"${e.fullId}: Not a Universal identifier",
                        lexeme = e.getRegion(source.text),
                        expectedList = nr
                            .baseInfo
                            .universalMan
                            .universalNames
                            .map(u => s"Universal:$u")
                      )
                    )
        }

        val TouchType(kw, _, runInGroup, _, touches, _) =
            touch
        source.addSmartKeyword(kw)

        validateRunInGroup(runInGroup) match
            case Some(efmi) => return Some(efmi)
            case None       => {}
        end match

        // Touched ids are validated lazily through a view, and validation stops at the first
        // error.
        touches
            .view
            .map(validateTouchIdExpression)
            .collectFirst { case Left(efmi) => efmi }
    }

    private def ul(strings: Seq[String]): String =
        s"<ul><li>${strings.mkString("</li><li>")}</li></ul>"

}

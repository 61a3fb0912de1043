package org.pritador.tethysl.core.visitor

import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.core.parsing.ast.*

import scala.collection.mutable.ListBuffer
import scala.language.implicitConversions

/**
 * Unlike other visitors in this package, PrettifyVisitor is used to reformat a tethysl script,
 * not interpret it.
 * <p>
 * What is a visitor?
 * <p>
 * The visitor's job is to define rules for how each node
 * should be treated.
 * <p>
 * The parser's job is to generate a tree structure containing all the nodes
 * (usually in the form of an AST).
 * <p>
 * The visitor's methods are responsible for how to handle each node or concept.
 * If a node has child nodes, the visitor is responsible for calling the dispatch
 * method in order to visit those child nodes.
 */
class PrettifyVisitor(simplifyBehaviorSettings: Boolean) extends AstVisitor[String]:

    /**
     * Triple double quote delimiter, used both to recognise description terminals in
     * horizSeparation and to rebuild them in doDescription.
     */
    private val TDQ = "\"\"\""

    /**
     * Enclosing behaviors with the innermost at the head. visitBehavior pushes before formatting
     * its block and pops afterwards, so adjustBehaviorSetting always sees the behavior that
     * directly contains the setting.
     */
    private var behaviorStack = List[Behavior]()

    /**
     * Dispatch the given AstNode
     */
    private def dispatch(n: AstNode): String = AstVisitor.dispatch(n, this)

    /**
     * Dispatch the given AstNode if defined, else return ""
     */
    private def dispatch(n: Option[AstNode]): String = n.map(dispatch).getOrElse("")

    /**
     * Dispatch the given MATypeChoice
     */
    private def dispatchMATypeChoice(n: MATypeChoice): String = AstVisitor.dispatchMATypeChoice(n, this)

    /**
     * Format comments.
     * <p>
     * Indent is true for comments on their own lines, but false for comments that are on the same line as content.
     */
    private def doComments(str: String, indent: Boolean): String =
        // The Int.MaxValue limit keeps trailing empty strings, so "# a\n" splits into ["# a", ""]
        // and the final element shows whether the whitespace ended with a line break.
        val lines = str.split("\n", Int.MaxValue).map(_.trim)
        // If the whitespace did not end in a line break, one is added so the following token
        // starts on its own line. For example "  # note" becomes "# note\n".
        val ne = if lines.last.trim.nonEmpty then "\n" else ""
        // Blank lines become empty rather than two spaces, so indenting never leaves trailing
        // spaces on them.
        val c = if (indent) lines.map (x => if (x.trim.isEmpty) "" else "  " + x) else lines
        c.mkString("", "\n", ne)

    /**
     * Whitespace to emit before a token: comments are formatted, and other preceding
     * whitespace containing line breaks is kept unless the token closes a block.
     */
    private def pre(tl: Terminal) =
        // true if the given token is at the end of a bracketed code block
        def endsBlock = tl.lexeme == "}" || tl.lexeme == ")"
        // Whitespace holding a comment is always kept, even before a closing bracket. There it is
        // indented two spaces, so the comment lines up with the indented block body rather than
        // with the footer.
        if tl.preWs.contains("#") then doComments(tl.preWs, endsBlock)
        else if (tl.preWs.contains("\n")) {
            // Line breaks before "}" or ")" are dropped because every block formatter already puts
            // the footer on its own line. Keeping them would add blank lines. Whitespace without a
            // line break is dropped too, since the separators supply spacing.
            if endsBlock then ""
            else tl.preWs
        } else ""

    /**
     * Append postWs after a token, trimming trailing whitespace
     */
    private def post(postWs: String) = postWs.replaceFirst("\\s+$", "")

    /**
     * Format a Terminal
     */
    private def G(tl: Terminal) = s"${pre(tl)}${tl.lexeme}${post(tl.postWs)}"

    /**
     * Indent the given string
     * @param s the string to indent
     * @param trim if true, trim off leading and trailing whitespace
     * @param indent string to use for a single indent.  Defaults to two spaces
     */
    private def I(s: String, trim: Boolean = true, indent:String = "  ") =
        // Trimming lets callers write "\n  " before the result without doubling whitespace.
        val a = if trim then s.trim else s
        // Only the line breaks receive the indent, so the first line relies on the caller's
        // prefix. For example "a\nb" becomes "a\n  b".
        a.replaceAll("\n", s"\n$indent")

    /**
     * The replacement string is a regex replacement in which the doubled backslash yields one
     * literal backslash. So say "hi" becomes say \"hi\".
     */
    private def escapeString(s: String) = s.replaceAll("\"", "\\\\\"")

    /**
     * Represents something that can be either a node, an optional node or
     * a Ppf.  These can be used in the *Separation commands.
     */
    sealed trait NorO:
        /**
         * Whitespace that came before the original text. Ppf copies it from the first node it
         * wraps.
         */
        def preWs: String
        /**
         * Whitespace after the original text. horizSeparation checks it for '#' to decide whether
         * the next element must start a new line.
         */
        def postWs: String

    /**
     * An already formatted fragment that still carries its original surrounding whitespace, so
     * end-of-line comments after it are still detected.
     */
    case class Ppf(preWs: String, postWs: String, formatted: String)

    object Ppf:
        /**
         * Spans several nodes, taking leading whitespace from the first and trailing whitespace
         * from the last.
         */
        def apply(first: AstNode, last: AstNode, formatted: String): Ppf =
            new Ppf(first.preWs, last.postWs, formatted)
        def apply(first: AstNode, last: Option[AstNode], formatted: String): Ppf =
            // When the optional last node is absent, the first node's trailing whitespace is used
            // instead.
            new Ppf(first.preWs, last.map(_.postWs).getOrElse(first.postWs), formatted)
        def apply(first: NorO, last: NorO, formatted: String): Ppf =
            new Ppf(first.preWs, last.postWs, formatted)

    /**
     * These implicit conversions let visit methods pass AstNodes, Option[AstNode]s and Ppfs
     * directly in the NorO varargs of horizSpaceSep and horizNoSpace.
     */
    implicit def ppf2noro(n: Ppf): NorO = PpfNorO(n)
    implicit def n2noro(n: AstNode): NorO = NodeNorO(n)
    implicit def on2noro(on: Option[AstNode]): NorO = OptNodeNorO(on)

    case class PpfNorO(n: Ppf) extends NorO:
        def preWs = n.preWs
        def postWs = n.postWs
    case class NodeNorO(n: AstNode) extends NorO:
        def preWs = n.preWs
        def postWs = n.postWs
    case class OptNodeNorO(on: Option[AstNode]) extends NorO:
        /**
         * An absent node contributes no whitespace, so it can never trigger a comment line break.
         */
        def preWs = on.map(_.preWs).getOrElse("")
        def postWs = on.map(_.postWs).getOrElse("")

    /**
     * concatenate a bunch of objects that can be either AstNodes or Ppfs.
     * Separate them with a single space (if withSeparator), unless they were separate by
     * end of line comments (then use line break instead of single space).
     */
    private def horizSeparation(withSeparator: Boolean, ns: NorO*) =
        // When withSeparator is false, parts are glued together, as in "1..5" or "x[0]".
        val separator = if withSeparator then " " else ""

        // A terminal starting with triple quotes is a description. It is re-indented by
        // doDescription instead of being printed as-is by G.
        def isDoc(t: Terminal) = t.lexeme.startsWith(TDQ)

        def doDoc(t: Terminal) = doDescription(t)

        // format the given AstNode
        def disp(n: AstNode) =
            // Terminals are formatted here directly because dispatching a Terminal throws in
            // visitTerminal.
            n match
                case t: Terminal =>
                    if isDoc(t) then doDoc(t)
                    else G(t)
                case _ => dispatch(n)

        // If an end-of-line comment follows, the fragment is trimmed and a line break is forced so
        // the next part does not land inside the comment. With a separator, "\n " plus the " "
        // separator gives a two-space indent. Without one, "\n  " gives the same indent.
        def doPpf(n: Ppf) = if n.postWs.contains("#") then
            if withSeparator then
                cutil.trimEnd(n.formatted) + "\n "
            else
                cutil.trimEnd(n.formatted) + "\n  "
        else
            n.formatted
        // Same rule as doPpf, applied to a node after it has been formatted.
        def doNode(n: AstNode) =
            val formatted = disp(n)
            if n.postWs.contains("#") then
                if withSeparator then
                    cutil.trimEnd(formatted) + "\n "
                else
                    cutil.trimEnd(formatted) + "\n  "
            else
                formatted

        // Empty results, such as absent options, are skipped completely, so no double separators
        // or leading spaces appear.
        var first = true
        val b = new StringBuilder
        for x <- ns do
            val s = x match
                case PpfNorO(n) => doPpf(n)
                case NodeNorO(n) => doNode(n)
                case OptNodeNorO(on) => on match {
                    case None => ""
                    case Some(n) => doNode(n)
                }
            if (s.nonEmpty) {
                if (first) {
                    b.append(s)
                    first = false
                }
                else b.append(separator).append(s)
            }
        b.toString

    /**
     * Parts are joined with single spaces, as in "kw id {".
     */
    private def horizSpaceSep(ns: NorO*) = horizSeparation(true, ns: _*)

    /**
     * Parts are glued with no space between them.
     */
    private def horizNoSpace(ns: NorO*) = horizSeparation(false, ns: _*)

    /**
     * concatenate a bunch of strings, one per "line".
     * Insert nl line breaks between each.
     */
    private def lineSeparation(seq: IterableOnce[String], nl: Int = 2) =
        // The default nl of 2 puts a blank line between block members. Expressions and argument
        // lists pass 1.
        val sep = "\n" * nl
        var first = true
        val b = new StringBuilder

        for x <- seq.iterator do
            if (first) {
                // The first element is trimmed only at its end, so leading whitespace such as a
                // comment kept by pre survives. Later elements are trimmed on both sides. For
                // example ["a ", " b"] with nl 2 gives "a\n\nb".
                b.append(cutil.trimEnd(x))
                first = false
            } else {
                b.append(sep)
                b.append(x.trim)
            }
        b.toString

    /**
     * Like lineSeparation but look at the newlines inserted by the user
     * and insert no more newlines than that in the output, up to "max".
     * (but always insert at least one).
     * Use this one to preserve original formats, where extra blank lines have been inserted.
     */
    private def separateByAtMost(seq: IterableOnce[String], max: Int = 2) =
        // Each element's leading line breaks come from its first token's whitespace, which pre
        // keeps. Counting them recovers how many blank lines the user wrote.
        var first = true
        var newLines = 0
        val b = new StringBuilder
        for x <- seq.iterator do
            if (first) {
                first = false
                // The +1 guarantees at least one line break between elements even when neither
                // side has any.
                newLines = x.reverse.takeWhile(_ == '\n').length + 1
                b.append(x.trim)
            } else {
                // For example, a previous element with no trailing newline followed by one
                // starting "\n\n" gives 1 + 2 = 3, capped at max 2, which is one blank line. With
                // no newlines on either side the count is 1, a plain line break.
                newLines += x.takeWhile(_ == '\n').length
                val sep = "\n" * math.min(newLines, max)
                b.append(sep)
                b.append(x.trim)
                // start counting again from this element's trailing newlines
                newLines = x.reverse.takeWhile(_ == '\n').length + 1
            }
        b.toString

    /**
     * An absent description gives "", which the filterNot in each block formatter then removes.
     */
    private def doDescription(t: Option[Terminal]): String =
        t.map(doDescription).getOrElse("")

    /**
     * Turn Terminal into String
     */
    private def doDescription(t: Terminal): String =
        // Uses the same whitespace handling as G, but the lexeme is re-indented.
        s"${pre(t)}${doDescription(t.lexeme)}${post(t.postWs)}"

    /**
     * Reformat a description/documentation string, correctly formatting and indenting the triple double quotes
     * Remove common leading space, preserving relative indentation
     * @param description a triple double quoted string.
     */
    private def doDescription(description: String): String =
        // The delimiters are stripped here and added back on their own lines at the end.
        val d = description
            .replaceFirst("^\"\"\"", "")
            .replaceFirst("\"\"\"$", "")

        // The limit keeps empty leading and trailing lines so the next two steps can remove them
        // uniformly.
        val a = d.split("\n", Int.MaxValue)

        val b = a.dropWhile(_.trim.isEmpty)

        // After blank lines are dropped from both ends, the first and last remaining lines are
        // non-blank.
        val lines = b.reverse.dropWhile(_.trim.isEmpty).reverse
        // A description that is only whitespace vanishes completely, quotes included.
        if lines.nonEmpty then
            // Find the least-indented line and remove that many spaces from all lines
            val leadingSpaces = lines
                .filterNot(_.trim.isEmpty)
                .map(s => s.takeWhile(_.isWhitespace))
            // This minimum always exists because lines starts with a non-blank line. For example "
            // a" and "      b" give a common prefix of four spaces, producing "a" and "  b".
            val commonLeadingSpace = leadingSpaces.minBy(_.length)
            // Tabs are shown as \t and spaces as dots so the prefix is visible in the trace log.
            scribe.trace(s"commonLeadingSpace=`${commonLeadingSpace.replaceAll("\t", "\\\\t").replaceAll(" ", ".")}`")
            // The prefix is matched as a regex anchored at line start. A line whose indentation
            // uses a different mix of tabs and spaces keeps its indentation unchanged.
            val newLines = lines.map(_.replaceAll(s"^$commonLeadingSpace", ""))

            val newDescription = newLines.mkString("\n")
            s"""${TDQ}\n${newDescription}\n${TDQ}"""
        else ""


    /**
     * The bounds are glued through a Ppf so a range prints as "1..5", while the rest of the header
     * stays space-separated.
     */
    override def visitAggregateMacro(n: AggregateMacro): String =
        val header = horizSpaceSep(
            n.kw,
            n.gid,
            n.gets,
            Ppf(n.lowerBound, n.upperBound, horizNoSpace(n.lowerBound, n.dots, n.upperBound)),
            n.openBlock
        )
        val body = dispatch(n.aggregate)
        val footer = horizSpaceSep(n.closeBlock)
        s"${header}\n  ${I(body)}\n${footer}"

    override def visitAggregateType(n: AggregateType): String =
        // --- General Block Pattern ---
        val header = horizSpaceSep(
            n.kw,
            n.gid,
            n.openBlock
        )
        // Members always appear in this fixed order, whatever order the source used. Absent ones
        // are filtered out, and the choices keep at most one user blank line between them.
        val members = List(
            dispatch(n.testCode),
            doDescription(n.description),
            dispatch(n.defineArgs),
            dispatch(n.defineOutput),
            dispatch(n.runInGroup),
            dispatch(n.endRunGroup),
            dispatch(n.preemptive),
            if n.choices.nonEmpty then separateByAtMost(n.choices.map(dispatchMATypeChoice), 2) else ""
        ).filterNot(_.isEmpty)

        val footer = horizSpaceSep(n.closeBlock)

        // An empty block prints its open and close brackets on two lines with nothing between
        // them.
        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"


    /**
     * Each "or" or "and" (any case) ends the current line and starts the next one. For example "a
     * and b or c" becomes the lines "a", "and b" and "or c". Other operators stay on the current
     * line.
     */
    override def visitArithExpression(n: ArithExpression): String =
        val ArithExpression(left, ops) = n
        if ops.isEmpty then
            dispatch(left)
        else
            val curLine = ListBuffer[NorO]()
            curLine += left
            val lines = ListBuffer[String]()
            for (op, r) <- ops do
                val opLc = op.lexeme.toLowerCase
                if opLc == "or" then
                    lines += horizSpaceSep(curLine.toList: _*)
                    curLine.clear()
                else if opLc == "and" then
                    lines += horizSpaceSep(curLine.toList: _*)
                    curLine.clear()
                // kw normalises the operator spelling. After a clear, this puts the operator at
                // the head of the new line.
                curLine += kw(op)
                curLine += r
            if curLine.nonEmpty then lines += horizSpaceSep(curLine.toList: _*)

            // The lines are not indented here. Enclosing formatters indent them through I.
            lineSeparation(lines, 1)

    override def visitArrayDeclType(n: ArrayDeclType): String =
        // Glued with no spaces, for example "[0..9]".
        horizNoSpace(n.lBracket, n.lowerBound, n.dots, n.upperBound, n.rBracket)

    override def visitArrayAccessType(n: ArrayAccessType): String =
        horizNoSpace(n.lBracket, n.arrayIndex, n.rBracket)


    /**
     * Format the array definition in a human-friendly way.  I.e.:
     * <p>
     * [0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
     * 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
     * ...
     * ]
     */
    override def visitArrayExplicitExpression(n: ArrayExplicitExpression): String =
        val ArrayExplicitExpression(lBracket, elements, rBracket) = n
        // Arrays of at most this many elements stay on one line.
        val maxCols = 10
        val strs = elements.map(dispatch).map(_.trim)
        if strs.length <= maxCols then
            s"${G(lBracket)}${strs.mkString(", ")}${G(rBracket)}"
        else
            // For example, 23 elements give numLines = 3.
            val numLines = math.ceil(strs.length / maxCols.toFloat).toInt
            val lines = (0 to numLines).map: line =>
                val offset = line * maxCols
                // Each row holds up to maxCols elements, and every row before the last real one
                // ends with a comma. With 23 elements that gives rows of 10, 10 and 3, with commas
                // after the first two rows.
                strs.slice(offset, offset + maxCols).mkString("", ", ", if line < numLines - 1 then "," else "")
            val contents = lines.mkString("\n")
            // Multi-line arrays put their brackets on separate lines around the indented rows.
            s"${G(lBracket)}\n  ${I(contents)}\n${G(rBracket)}"



    override def visitArrayRangesExpression(n: ArrayRangesExpression): String =
        val open = horizSpaceSep(n.openBlock)
        // One range per line, with the comma kept at the end of each line.
        val body = n.iras.map(dispatch).mkString(",\n")
        val close = horizSpaceSep(n.closeBlock)
        s"${open}\n  ${I(body)}\n${close}"

    override def visitAssignType(n: AssignType): String =

        n.openBlock match
            // --- Block Pattern ---
            case Some(open) =>
                // Each assignment goes through horizSeparation so comments following it still
                // force line breaks.
                val assignments = n.assigns.map(a => horizSpaceSep(a))
                val memberStr = I(separateByAtMost(assignments, 2))
                val header = horizSpaceSep(n.kw, n.id, n.runInGroup)
                // closeBlock is read with get whenever openBlock is present, so the parser must
                // supply both together.
                s"${header} ${G(open)}\n  $memberStr\n${G(n.closeBlock.get)}"

            // --- no-block pattern ---
            case None =>
                // Without braces only one assignment is accepted. Otherwise the assert fails.
                assert(n.assigns.length == 1, "no-block assign must be only one")
                horizSpaceSep(n.kw, n.id, n.runInGroup, n.assigns.head)


    override def visitBehavior(n: Behavior): String =
        // Pushed before the block is formatted, so settings inside it can be compared against this
        // behavior's id.
        behaviorStack = n +: behaviorStack
        // The block is wrapped in a Ppf over the block node, so a comment after the closing brace
        // is still detected by horizSeparation.
        val res = horizSpaceSep(n.kw, n.gid, n.id2, Ppf(n.block, n.block, _visitBehaviorBlock(n.block)))
        behaviorStack = behaviorStack.tail
        res

    override def visitBehaviorBlock(n: BehaviorBlock): String =
        // Behavior blocks are formatted only through _visitBehaviorBlock from visitBehavior, so
        // that behaviorStack is already set.
        throw new RuntimeException("visitBehaviorBlock called")

    private def _visitBehaviorBlock(n: BehaviorBlock): String =
         // --- General Block Pattern ---
        val header = horizSpaceSep(
            n.openBlock
        )
        // Description first, then group settings, then the behavior settings with at most one
        // preserved blank line between them.
        val members = List(
            doDescription(n.description),
            dispatch(n.runInGroup),
            dispatch(n.endRunGroup),
            if n.settings.nonEmpty then separateByAtMost(n.settings.map(dispatch), 2) else ""
        ).filterNot(_.isEmpty)

        val footer = horizSpaceSep(n.closeBlock)

        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"

    override def visitBoolLiteralExpression(n: BoolLiteralExpression): String = G(n.value)

    /**
     * kw only rewrites lexemes found in prettyKwMap, so any other keyword or boolean is printed as
     * written.
     */
    override def visitCallPriority(n: CallPriority): String = horizNoSpace(kw(n.kw), n.gets, kw(n.bool))

    override def visitCallType(n: CallType): String =
        val header = horizSpaceSep(n.kw, n.id, n.refId, n.priorityHere)
        // A description goes on the next line, indented under the call header.
        val d = n.description.map(d => s"\n  ${I(doDescription(d))}").getOrElse("")
        s"${header}${d}"

    override def visitColonPrefixed(n: ColonPrefixed): String = G(n.gprefix) + G(n.colon)

    override def visitCustomUriExpression(n: CustomUriExpression): String = horizSpaceSep(n.qualification, n.quotedId)

    override def visitDefineArgs(n: DefineArgs): String =

        val header = horizSpaceSep(
            n.kw,
            n.openBlock
        )
        // One argument per member, separated by blank lines through lineSeparation's default.
        val members = n.args.map(dispatch)
        val footer = horizSpaceSep(n.closeBlock)

        if n.args.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"

    /**
     * When arrayDecl is absent, the Ppf takes its trailing whitespace from gid.
     */
    override def visitDefineArgType(n: DefineArgType): String =
        val DefineArgType(gid, arrayDecl, gets, expression, description) = n

        // Format header. Can't use horizSeparation because arraydecls don't have a space between id and "["
        val header = horizSpaceSep(
            Ppf(gid, arrayDecl, horizNoSpace(gid, arrayDecl)),
            gets,
            expression
        )

        // The header is trimmed at its end so the description starts cleanly on the next line,
        // indented two spaces.
        if description.isDefined then
            s"${cutil.trimEnd(header)}\n  ${I(doDescription(description.get))}"
        else
            header


    override def visitDescRepeatableValueClauseType(n: DescRepeatableValueClauseType): String =
        val members = List(
            doDescription(n.description),
            dispatch(n.expression)
        ).filterNot(_.isEmpty)

        // Description above the expression, separated by a single line break.
        members.mkString("\n")

    // --- General Single Description Expression pattern ---
    override def visitDescValueClauseType(n: DescValueClauseType): String =
        // Every keyword is normalised with kw before being joined with the opening parenthesis.
        val header = horizSpaceSep(n.kws.toList.map(t => n2noro(kw(t))) ++ List(n2noro(n.parenLeft)): _*)
        val members = List(
            doDescription(n.description),
            dispatch(n.expression)
        ).filterNot(_.isEmpty)
        val footer = horizSpaceSep(n.parenRight)
        // A single member of at most 40 characters with no line break stays inline, as "kw ( expr
        // )". Otherwise the members are indented between the parentheses.
        if members.length == 1 && members.head.length <= 40 && !members.head.contains("\n") then
            s"${header} ${members.head} ${footer}"
        else
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"

    override def visitDurationType(n: DurationType): String = horizNoSpace(n.kw, n.gets, n.duration)

    override def visitElapsedNoArgExpression(n: ElapsedNoArgExpression): String = G(n.kw)

    override def visitEndRunGroup(n: EndRunGroup): String = dispatch(n.astNode)

    override def visitIdExpression(n: IdExpression): String =
        // Prefixes, the id and any array access are concatenated with no spaces between them.
        val prefix = n.ps.map(dispatch).mkString
        prefix + G(n.gid) + dispatch(n.arrayAccess)

    override def visitIdGetsString(n: IdGetsString): String = horizNoSpace(n.id, n.gets, n.str)

    override def visitIdStrIdExpression(n: IdStrIdExpression): String = dispatch(n.idExpression)

    override def visitIdStrString(n: IdStrString): String = G(n.string)

    override def visitIndexRange(n: IndexRange): String = horizNoSpace(n.lowerBound, n.dots, n.upperBound)

    override def visitIndexRangeAssignment(n: IndexRangeAssignment): String =
        horizSpaceSep(n.indexRange, n.gets, n.expression)

    /// --- General Multiple Clause ---
    override def visitInsertBlock(n: InsertBlock): String =
        // The header is only the opening brace, because the keyword line is produced by
        // visitInsertType.
        val header = horizSpaceSep(
            n.openBlock
        )
        // Statements keep at most one user blank line between them.
        val members = List(
            doDescription(n.description),
            if n.insertStatements.nonEmpty then separateByAtMost(n.insertStatements.map(dispatch), 2) else ""
        ).filterNot(_.isEmpty)

        val footer = horizSpaceSep(n.closeBlock)

        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"


    override def visitInsertType(n: InsertType): String =
        // The block is a child node, so visitInsertBlock produces the brace and its body.
        horizSpaceSep(
            n.kw,
            n.gfile,
            n.gid,
            n.block
        )

    override def visitInsertStatement(n: InsertStatement): String =
        horizSpaceSep(
            n.kw,
            n.idExpr,
            n.gets,
            n.expression,
            n.description
        )


    override def visitIntervalChoice(n: IntervalChoice): String = dispatch(n.interval)

    override def visitIntervalType(n: IntervalType): String =
        horizSpaceSep(n.kw, n.parenLeft, n.idExpression, n.expression, n.parenRight)


    // --- General Block Pattern ---
    override def visitMissionType(n: MissionType): String =
        val header = horizSpaceSep(
            n.kw,
            n.gid,
            n.openBlock
        )
        val members = List(
            dispatch(n.testCode),
            doDescription(n.description),
            dispatch(n.defineArgs),
            dispatch(n.defineOutput),
            dispatch(n.endRunGroup),
            if n.choices.nonEmpty then separateByAtMost(n.choices.map(dispatchMATypeChoice), 2) else ""
        ).filterNot(_.isEmpty)

        val footer = horizSpaceSep(n.closeBlock)

        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"


    /**
     * Deal with case of NaN
     */
    override def visitNumberExpression(n: NumberExpression): String =
        val NumberExpression(v, gUnits) = n
        // Any casing of nan, such as "NAN", is printed as "NaN". copy keeps the token's
        // whitespace.
        val v1 = if v.lexeme.equalsIgnoreCase("nan") then v.copy(lexeme = "NaN") else v
        horizSpaceSep(v1, gUnits)

    override def visitOneAssign(n: OneAssign): String =
        // Single-line assignment of the form target, operator token, expression.
        horizSpaceSep(n.qidOrIdExpr, n.t, n.expression)

    // Parentheses are kept as written, not removed automatically.
    override def visitParenExpression(n: ParenExpression): String =
        // Parentheses are spaced, as in "( expr )".
        horizSpaceSep(
            n.parenLeft,
            n.expression,
            n.parenRight
        )

    override def visitPeriodChoice(n: PeriodChoice): String =
        horizSpaceSep(
            n.kw,
            n.parenLeft,
            n.expression,
            n.parenRight
        )


    override def visitReadDataType(n: ReadDataType): String =
        val header = horizSpaceSep(n.kw, n.id, n.strategy, n.openBlock)
        // The id expressions form one member with single line breaks, while members are separated
        // by blank lines.
        val members = List(
            doDescription(n.description),
            dispatch(n.while_),
            dispatch(n.endRunGroup),
            dispatch(n.intPerChoice),
            lineSeparation(n.idExpressions.map(dispatch), 1),
        ).filterNot(_.isEmpty)
        val footer = horizSpaceSep(n.closeBlock)
        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"

    override def visitReadDatumType(n: ReadDatumType): String =
        // Same block pattern as readData, with a repeat clause in the header.
        val header = horizSpaceSep(n.kw, n.id, n.repeat, n.openBlock)
        val members = List(
            doDescription(n.description),
            dispatch(n.endRunGroup),
            dispatch(n.idExpression),
        ).filterNot(_.isEmpty)
        val footer = horizSpaceSep(n.closeBlock)
        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"

    override def visitRelExpression(n: RelExpression): String =
        val RelExpression(left, rightOpt) = n
        val elems = ListBuffer[NorO]()
        elems += left
        // rightOpt holds at most one operator and operand. The operator goes through kw, as in
        // visitArithExpression.
        for (op, r) <- rightOpt do
            elems += kw(op)
            elems += r
        horizSpaceSep(elems.toList: _*)

    override def visitRepeatGetsChoice(n: RepeatGetsChoice): String =
        // Glued with no spaces, as in "id=3".
        G(n.id) + G(n.gets) + dispatch(n.repeatType)

    override def visitRepeatType(n: RepeatType): String =
        // id is preferred over unsignedInt. With neither present, nothing is printed.
        n.id
            .orElse(n.unsignedInt)
            .map(tl => G(tl))
            .getOrElse("")

    override def visitRunInGroup(n: RunInGroup): String =
        horizSpaceSep(n.kw, n.choice)

    override def visitRunInParallel(n: RunInParallel): String =
        horizSpaceSep(n.i, n.p)

    override def visitRunInProgression(n: RunInProgression): String =
        horizSpaceSep(n.i, n.p)

    override def visitRunInSequence(n: RunInSequence): String =
        horizSpaceSep(n.i, n.s, n.repeat)

    override def visitRunInWhen(n: RunInWhen): String =
        // Header ends at the opening parenthesis, and the body follows inline or indented.
        val header = horizSpaceSep(n.kw, n.parenLeft)
        val body = dispatch(n.drvc)
        val footer = horizSpaceSep(n.parenRight)

        // Bodies of at most 40 characters with no line break stay on one line, for example "kw ( x
        // > 3 )".
        if !body.contains("\n") && body.length <= 40 then
            s"${header} ${body} ${footer}"
        else
            s"${header}\n  ${I(body)}\n${footer}"

    // --- General single description expression pattern ---
    override def visitRunInWhile(n: RunInWhile): String =
        val header = horizSpaceSep(n.kw, n.parenLeft)
        // A description makes the body multi-line, so it always forces the indented form.
        val members = List(
            doDescription(n.description),
            dispatch(n.expression)
        ).filterNot(_.isEmpty)
        val body = lineSeparation(members)
        val footer = horizSpaceSep(n.parenRight)

        if !body.contains("\n") && body.length <= 40 then
            s"${header} ${body} ${footer}"
        else
            s"${header}\n  ${I(body)}\n${footer}"

    override def visitScalarList(n: ScalarList): String =
        val elems = ListBuffer[NorO]()
        // Each element is glued to the comma after it through a Ppf, and the elements are then
        // space-separated. For example [1,2 , 3] becomes "[1, 2, 3]".
        var preElement = n.element
        for (t, a) <- n.moreElements do
            elems += Ppf(preElement, t, horizNoSpace(preElement, t))
            preElement = a
        elems += preElement

        val s = horizSpaceSep(elems.toList: _*)
        // The brackets hug the list. The Ppf keeps whitespace from the first and last element so
        // trailing comments are still seen.
        horizNoSpace(
            n.lBracket,
            Ppf(elems.head, elems.last, s),
            n.rBracket
        )

    override def visitScalarListAndUnitsExpression(n: ScalarListAndUnitsExpression): String =
        horizSpaceSep(n.scalarList, n.gUnits)

    override def visitScalarListElementNumber(n: ScalarListElementNumber): String = G(n.number)

    override def visitSendDataArgument(n: SendDataArgument): String =
        horizSpaceSep(n.idExpression, n.withUnits)

    override def visitSendDataDestination(n: SendDataDestination): String =
        horizNoSpace(kw(n.kw), n.gets, kw(n.destination))

    override def visitSendDataType(n: SendDataType): String =
        // The header ends with "(" and the arguments always go on indented lines below it.
        val header = horizSpaceSep(n.kw, n.service, n.destination, n.parenLeft)
        var previousArg = dispatch(n.argument)
        val argCommas = ListBuffer[String]()
        if n.moreArguments.isEmpty then
            argCommas += previousArg
        else
            // Each comma is attached to the end of the argument before it, so the list reads
            // "a,\nb,\nc".
            for (t, a) <- n.moreArguments do
                argCommas += previousArg + G(t)
                previousArg = dispatch(a)
            argCommas += previousArg
        val members = argCommas.toList
        val footer = horizSpaceSep(n.parenRight)
        val memberStr = I(lineSeparation(members, 1))
        s"${header}\n  ${memberStr}\n${footer}"

    override def visitService(n: Service): String =
        // The service name is always lowercased, and the keyword is normalised by kw.
        horizNoSpace(
            kw(n.kw),
            n.gets,
            n.service.copy(lexeme = n.service.lexeme.toLowerCase)
        )


    /**
     * Inside a behavior with id "Foo", a setting written "Foo.speed" whose simpleId is "speed"
     * gives composed "Foo.speed". That ends with the formatted text, so "speed" is printed.
     * "Bar.speed" does not match and is kept as written.
     */
    private def adjustBehaviorSetting(id: IdExpression): NorO =
        scribe.trace(s"adjustBehaviorSetting: id=`$id` simplifyBehaviorSettings=$simplifyBehaviorSettings")
        if simplifyBehaviorSettings then
            behaviorStack match
                case behavior :: _ =>
                    val behaviorId = behavior.id
                    val composed = behaviorId + "." + id.simpleId
                    scribe.trace(s"behaviorId=`$behaviorId` composed=`$composed`")
                    val idStr = dispatch(id)
                    if composed.endsWith(idStr.trim()) then
                        // The Ppf keeps the id's original whitespace while printing only the
                        // simple id.
                        Ppf(id, id, id.simpleId)
                    else
                        id
                case Nil =>
                    // Settings are expected only inside a behavior. With an empty stack an error
                    // is logged and the id is left unchanged.
                    scribe.error(s"adjustBehaviorSetting: unexpected empty behaviorStack: id=${pprint.apply(id)}")
                    id
        else
            id

    override def visitSettingTypeChoice1outputArg(n: SettingTypeChoice1outputArg): String =
        // Only the id expression after the gets token may be shortened.
        horizSpaceSep(n.kw, n.id, n.gets, adjustBehaviorSetting(n.idExpr))

    override def visitSettingTypeChoice1set(n: SettingTypeChoice1set): String =
        // Here the id being set is the part that may be shortened.
        horizSpaceSep(n.kw, adjustBehaviorSetting(n.id), n.gets, n.expression)

    override def visitSettingTypeChoice2(n: SettingTypeChoice2): String =
        horizSpaceSep(n.id, n.idStr)

    override def visitStringLiteralExpression(n: StringLiteralExpression): String = G(n.value)

    override def visitSyslogType(n: SyslogType): String =
        val elems = ListBuffer[NorO]()
        elems += n.kw
        // The severity is optional and normalised with kw. An absent one is skipped by
        // horizSeparation.
        elems += n.severity.map(kw)
        elems += n.service
        elems += n.fragment
        // Each fragment separator and each fragment become separate space-joined parts.
        for (t, a) <- n.moreFrags do
            elems += t
            elems += a
        horizSpaceSep(elems.toList: _*)

    override def visitSyslogFragmentString(n: SyslogFragmentString): String =
        // The lexeme is unquoted, each double quote is escaped, and the result is wrapped in fresh
        // double quotes.
        val escaped = "\"" + escapeString(cutil.unquote(n.string.lexeme)) + "\""
        val string = n.string.copy(lexeme = escaped)
        horizSpaceSep(string)

    override def visitSyslogFragmentIdExpression(n: SyslogFragmentIdExpression): String =
        horizNoSpace(n.qidOrId, n.withUnits)

    override def visitTerminal(n: Terminal): String =
        // Terminals are always formatted directly by G or doDescription, never dispatched.
        throw new RuntimeException("visitTerminal called")

    override def visitTestCode(n: TestCode): String =
        val header = horizSpaceSep(n.kw, n.valgrind, n.openBlock)
        // Free-form test code keeps its own whitespace. It is normalised by
        // cutil.formatFreeContents and then indented two spaces under the header.
        val indented = I(cutil.formatFreeContents(n.code.preWs + n.code.lexeme + n.code.postWs))
        val footer = horizSpaceSep(n.closeBlock)
        s"${header}\n  ${indented}\n${footer}"

    override def visitTimeoutBlock(n: TimeoutBlock): String =
        val header = horizSpaceSep(n.openBlock)
        // Each choice is one member, separated from the next by a blank line.
        val members = n.choices.map(dispatchMATypeChoice)
        val footer = horizSpaceSep(n.closeBlock)
        if members.nonEmpty then
            val memberStr = I(lineSeparation(members))
            s"${header}\n  ${memberStr}\n${footer}"
        else
            s"${header}\n${footer}"

    override def visitTimeoutType(n: TimeoutType): String =
        horizSpaceSep(n.kw, n.duration, n.block)

    override def visitTethysLTopLevel(n: TethysLTopLevel): String =
        // The whole script is formatted from its single mission element.
        val elemStr = dispatch(n.missionElem)
        // Trailing empty lines are removed so the output ends with exactly one newline.
        val elem = cutil.noTrailingEmptyLines(elemStr)
        s"$elem\n" + (
            {
                // Whitespace after the last element, which may hold comments, is kept only if it
                // has visible text, again followed by one newline.
                val trimmedEnd = cutil.noTrailingEmptyLines(n.endWs)
                if trimmedEnd.trim.nonEmpty then s"${trimmedEnd}\n" else ""
            })

    override def visitTouchType(n: TouchType): String =
        val header = horizSpaceSep(n.kw, n.id, n.runInGroup)
        // Each touch is formatted separately so comments after it still force line breaks.
        val touches = n.touches.map(a => horizSpaceSep(a))
        n.openBlock match
            case Some(open) =>
                val memberStr = I(lineSeparation(touches, 1))
                s"$header ${G(open)}\n  $memberStr\n${G(n.closeBlock.get)}"
            case None =>
                // Without braces the header is repeated before every touch, one per line, as "kw
                // id t1\nkw id t2".
                lineSeparation(touches.map(touch => s"$header $touch"), nl = 1)

    override def visitUnaryOpExpression(n: UnaryOpExpression): String =
        horizSpaceSep(n.op, n.expression)

    override def visitWithUnits(n: WithUnits): String = horizNoSpace(n.kw, n.units)

    /**
     * Replace the given terminal's lexeme with its preferred spelling from prettyKwMap,
     * regardless of case variations in the original script. Other terminals are returned unchanged.
     */
    private def kw(t: Terminal) =
        // Lookup uses the lowercased lexeme, so "READDATA" or "readdata" both become "readData".
        // copy keeps the token's whitespace.
        prettyKwMap.get(t.lexeme.toLowerCase) match
            case Some(lex) => t.copy(lexeme = lex)
            case None => t

    /**
     * Keys must be lowercase, since kw always looks up lowercased lexemes.
     */
    private val prettyKwMap = Map(
        "customuri" -> "customUri",
        "isnan" -> "isNaN",
        "outputarg" -> "outputArg",
        "priorityhere" -> "priorityHere",
        "readdata" -> "readData",
        "readdatum" -> "readDatum",
        "redefinearg" -> "redefineArg",
        "refid" -> "refId",
        "senddata" -> "sendData"
    )

end PrettifyVisitor

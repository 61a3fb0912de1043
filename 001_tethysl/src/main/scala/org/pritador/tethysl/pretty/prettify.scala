/*
 * Turns a parsed TethysL syntax tree back into normalised source text. The companion object builds
 * one formatter per source and calls its apply, which dispatches on the top-level mission or
 * aggregate and walks down through one do* renderer per node kind; each returns a string that its
 * parent concatenates. Terminals are written through the small W, B, M, E and G helpers, which
 * differ only in whether leading whitespace becomes one space or nothing and whether trailing
 * whitespace is kept or stripped. Comments found in leading whitespace are kept and re-indented,
 * and keywords are recased via Kw. Block bodies are built by joining optional clauses with blank
 * lines (doubleNewLine) and indenting them with I; the only state is the source text, which
 * array-range expressions copy from.
 */
package org.pritador.tethysl.pretty

import org.pritador.tethysl.dsl._
import org.pritador.tethysl.shared.utl

/**
 * Entry point: each call builds a fresh formatter over the given source and renders the top-level
 * element.
 */
object prettify {
  def apply(tethyslSource: TethysLSource, topLevel: ast.TethysLTopLevel): String = {
    new prettify(tethyslSource).apply(topLevel)
  }
}

/**
 * The formatter's only state is the source text; no method changes it, so every render reads the
 * same text.
 */
private class prettify(tethyslSource: TethysLSource) {

  /**
   * Wraps a keyword terminal so its spelling is normalised: the lexeme is lowercased and then
   * looked up in prettyKwMap. "READDATA" becomes "readData", while a lexeme absent from the map,
   * such as "Call", comes out as "call".
   */
  private case class Kw(t: ast.Terminal) {
    def pretty: String = {
      val kw = t.lexeme.toLowerCase
      prettyKwMap.getOrElse(kw, kw)
    }
  }

  // Map lowercase keyword to a TethysL-style name of a keyword
  private val prettyKwMap: Map[String, String] = Map(
      "customuri" ->  "customUri",
      "isnan" -> "isNaN",
      "outputarg" -> "outputArg",
      "priorityhere" -> "priorityHere",
      "readdata" -> "readData",
      "readdatum" -> "readDatum",
      "redefinearg" -> "redefineArg",
      "refid" -> "refId",
      "senddata" -> "sendData"
  )

  /**
   * Renders the top-level element, strips its trailing empty lines and ends it with exactly one
   * newline. Whitespace after the element (endWs) is appended, also stripped of trailing empty
   * lines and ended with a newline, only when it holds non-space text such as comments.
   */
  def apply(topLevel: ast.TethysLTopLevel): String = {
    val builder = utl.noTrailingEmptyLines(topLevel.missionElem match {
      case element: ast.MissionType => doMissionType(element)
      case element: ast.AggregateType => doAggregateType(element)
    }) + "\n"
    val trimmedEnd = utl.noTrailingEmptyLines(topLevel.endWs)
    builder + (if (trimmedEnd.trim.nonEmpty) trimmedEnd + "\n" else "")
  }

  /**
    * Format preceding whitespace
    *
    * @param tl          Terminal containing the comments to format
    * @param trimStart   Remove leading whitespace?
    * @return
    */
  private def pre(tl: ast.Terminal, trimStart: Boolean = false): String = {
    // Leading whitespace that holds a '#' comment is kept and reformatted by doComments. Any other
    // whitespace collapses to one space, or to nothing when trimStart is set or there was none.
    if (tl.preWs.contains("#")) {
      // Callers write closing "}" and ")" at column zero, so comments before them are indented two
      // spaces to stay inside the block they close.
      val endsBlock = tl.lexeme == "}" || tl.lexeme == ")"
      doComments(tl.preWs, endsBlock)
    }
    else if (trimStart || tl.preWs.isEmpty) "" else " "
  }

  /**
    * Format comments
    * @param str       String containing the comments
    * @param indent    Indent text?
    * @return          Indented comment
    */
  private def doComments(str: String, indent: Boolean): String = {
    // The MAX_VALUE limit keeps trailing empty strings, so text ending in a newline yields a final
    // "" element; each line loses its original indentation.
    val lines = str.split("\n", Integer.MAX_VALUE).map(_.trim)
    // When the last line is not blank a newline is appended, so the terminal that follows starts
    // on its own line. Example: "# a" gives "# a\n", while "# a\n" splits into "# a" and "" and
    // already ends in "\n" after joining.
    val ne = if (lines.last.trim.nonEmpty) "\n" else ""
    // Blank lines stay empty instead of getting indent spaces.
    val c = if (indent) {
      lines.map(x => if (x.trim.isEmpty) "" else "  " + x)
    }
    else lines
    c.mkString("", "\n", ne)
  }

  /**
    * Format trailing whitespace
    * @param postWs      String representing trailing whitespace
    * @param trimEnd     Remove the trailing whitespace
    * @return
    */
  private def post(postWs: String, trimEnd: Boolean = false): String = {
    // With trimEnd the trailing whitespace is removed and the caller supplies its own newline;
    // otherwise the source's trailing whitespace is copied verbatim.
    if (!trimEnd) postWs else postWs.replaceFirst("\\s+$", "")
  }

  /**
    * Format terminal
    * @param tl            Terminal to format
    * @param trimEnd       Remove trailing whitespace
    * @param altLexemeOpt  Use this value instead of t.lexeme
    * @return              Formatted terminal
    */
  private def W(tl: ast.Terminal, trimEnd: Boolean = false, altLexemeOpt: Option[String] = None): String = {
    // Leading whitespace is normalised by pre, then the lexeme or its replacement is written, then
    // trailing whitespace, trimmed only on request.
    pre(tl) + altLexemeOpt.getOrElse(tl.lexeme) + post(tl.postWs, trimEnd)
  }

  /** Format line that starts with a block keyword
    *
    * @param tl    Keyword terminal
    * @return      Formatted terminal
    */
  private def B(tl: ast.Terminal): String = {
    // Leading whitespace is dropped unless it carries comments, so the terminal starts exactly
    // where the caller placed it, usually after a newline and indent.
    pre(tl, true) + tl.lexeme + post(tl.postWs)
  }

  /** Format line that starts with a block keyword
    *
    * @param tl         terminal to format
    * @param altLexeme  Alternative lexeme to output
    * @return           Formatted terminal
    */
  private def B(tl: ast.Terminal, altLexeme: String): String = {
    pre(tl, true) + altLexeme + post(tl.postWs)
  }

  /** Format line that starts with a block keyword
    *
    * @param kw   Keyword terminal
    * @return     Formatted terminal
    */
  private def B(kw: Kw): String = {
    B(kw.t, kw.pretty)
  }

  /** Format middle keyword that has trailing space
    *
    * @param tl    Terminal to format
    * @return      Formatted terminal
    */
  private def M(tl: ast.Terminal): String = {
    // Same as W with defaults: one space before unless there are comments, and trailing whitespace
    // kept.
    W(tl)
  }

  /** Format "middle" terminal, e.g. ','
    *
    * @param tl           Terminal to format
    * @param altLexeme    Alternative lexeme
    * @return             Formatted terminal
    */
  private def M(tl: ast.Terminal, altLexeme: String): String = {
    W(tl, false, Some(altLexeme))
  }

  /** Format middle keyword that has trailing space
    *
    * @param kw   Keyword terminal
    * @return     Formatted terminal
    */
  private def M(kw: Kw): String = {
    M(kw.t, kw.pretty)
  }

  /** Format end of line
    *
    * @param tl   Terminal to format
    * @return     Formatted terminal
    */
  private def E(tl: ast.Terminal): String = {
    // Trailing whitespace is stripped so callers can append "\n" themselves without doubling line
    // breaks.
    pre(tl) + tl.lexeme + post(tl.postWs, true)
  }

  /**
    * Format the end of a line
    *
    * @param tl           Terminal to format
    * @param altLexeme    Alternative lexeme
    * @return             Formatted terminal
    */
  private def E(tl: ast.Terminal, altLexeme: String): String = {
    pre(tl) + altLexeme + post(tl.postWs, true)
  }

  /** Format "general" line
    *
    * @param tl   Terminal to format
    * @return     Formatted terminal
    */
  private def G(tl: ast.Terminal): String = {
    // Trimmed on both sides: used for closing braces and parentheses that callers place right
    // after a newline.
    pre(tl, true) + tl.lexeme + post(tl.postWs, true)
  }

  private def doMissionType(mission: ast.MissionType): String = {
    val ast.MissionType(kw, id, openBlock, testCodeOpt, descriptionOpt, defineArgOpt, defineOutputOpt,
    endRunGroup, choices, closeBlock) = mission
    // Mission header: keyword at line start, then id and "{", and the "{" line's trailing
    // whitespace is dropped.
    val header = B(Kw(kw)) + M(id) + E(openBlock)
    // Each optional clause becomes Some(text) or None, and flatten keeps only those present, in
    // this fixed order.
    val components: Seq[String] = Seq(
      testCodeOpt.map(doTestCode),
      descriptionOpt.map(doDescription),
      defineArgOpt.map(doDefineArgs),
      defineOutputOpt.map(doDefineArgs),
      endRunGroup.map(e => doEndRunGroup(e)),
      doMaTypeChoicesOpt(choices)
    ).flatten
    // With no clauses the braces are written on consecutive lines.
    if (components.nonEmpty) {
      header + "\n  " + I(doubleNewLine(components)) + "\n" + G(closeBlock)
    }
    else header + "\n" + G(closeBlock)
  }

  private def doEndRunGroup(erg: ast.EndRunGroup): String = {
    erg match {
      case value: ast.EndRunGroupBreak => doDescValueClauseType(value.break)
      case value: ast.EndRunGroupTimeout => doTimeoutType(value.timeout)
    }
  }

  /**
   * Timeout clause: keyword, duration keyword, gets and value on one line, then an optional block
   * of nested choices.
   */
  private def doTimeoutType(timeout: ast.TimeoutType): String = {
    val ast.TimeoutType(kw, duration, blockOpt) = timeout
    val header = B(Kw(kw)) + M(Kw(duration.kw)) + M(duration.gets) + M(duration.duration)
    val blockStr = blockOpt match {
      case None => ""
      // A block with no choices still prints its braces, on consecutive lines.
      case Some(block) if block.choices.isEmpty => E(block.openBlock) + "\n" + G(block.closeBlock)
      case Some(block) =>
        val indented = I(doMaTypeChoices(block.choices))
        E(block.openBlock) + "\n  " + indented + "\n" + G(block.closeBlock)
    }
    header + blockStr
  }

  private def doTestCode(testCode: ast.TestCode): String = {
    val ast.TestCode(kw, valgrindOpt, openBlock, code, closeBlock) = testCode
    // The code's raw text, with its surrounding whitespace, goes through utl.formatFreeContents
    // and is indented; it is not tokenised here.
    val indented = I(utl.formatFreeContents(code.preWs + code.lexeme + code.postWs))
    // Unlike the other blocks the closing brace uses E, so non-comment whitespace before it
    // becomes one space and its trailing whitespace is dropped.
    B(Kw(kw)) + valgrindOpt.map(Kw).map(M).getOrElse("") + E(openBlock) + "\n" +
      "  " + indented + "\n" +
      E(closeBlock)
  }

  /**
   * A newline is prefixed only when the terminal has no leading whitespace at all; any leading
   * whitespace instead goes through pre with trimStart, which keeps comments and drops the rest.
   */
  private def doDescription(t: ast.Terminal): String = {
    (if (t.preWs.isEmpty) "\n" else "") +
    pre(t, trimStart = true) + doDescription(t.lexeme) + post(t.postWs, trimEnd = true)
  }

  private def doDescription(description: String): String = {
    // Strips one opening and one closing triple-quote delimiter, either ''' or """.
    val d = description.replaceFirst("^('''|\"\"\")", "")
      .replaceFirst("('''|\"\"\")$", "")
    val lines = d.split("\n", Integer.MAX_VALUE)   // Positive limit so that trailing empty lines are kept
      .dropWhile(_.trim.isEmpty)
      .reverse
      .dropWhile(_.trim.isEmpty)
      .reverse
    // Blank lines at both ends are already gone, so an all-blank description renders as the empty
    // string.
    if (lines.nonEmpty) {
      // Indents are taken only from non-blank lines, so empty lines inside the text do not force
      // the common indent to zero.
      val leadingSpaces = lines
        .filterNot(_.trim.isEmpty)
        .map(_.takeWhile(_.isSpaceChar))
      // The shortest run of leading spaces is the shared indent. Example: lines "    a" and "
      // b" give four spaces, and removing them leaves "a" and "  b".
      val commonLeadingSpace = leadingSpaces
        .minBy(_.length)
      // The indent is used as a regex anchored at line start; lines that do not begin with it,
      // such as blank ones, stay as they are.
      val newLines = lines
        .map(_.replaceAll("^" + commonLeadingSpace, ""))
      // Output always uses ''' delimiters on their own lines, whichever quote style the source
      // had.
      val newDescription = newLines.mkString("\n")
      "'''\n" + newDescription + "\n" + "'''"
    }
    else ""
  }

  /**
   * Renders an aggregate both at top level and nested inside choices; nested calls pass topLevel =
   * false.
   */
  private def doAggregateType(
                               aggregateType: ast.AggregateType,
                               topLevel: Boolean = true
                             ): String = {
    val ast.AggregateType(kw, idOpt, openBlock, testCodeOpt, descriptionOpt, defineArgsOpt, defineOutputOpt,
    runInGroup, endRunGroup, preemptive, choices, closeBlock) = aggregateType
    val header = B(Kw(kw)) + (if (topLevel) idOpt.map(M).getOrElse("") + E(openBlock) else (idOpt match {
      case Some(id) => M(id)
      case None => ""
    }) + E(openBlock))
    // Unlike the mission clauses, run-in-group is always included, trimmed at its end, so an
    // aggregate body always has at least one component.
    val components: Seq[String] = Seq(
      testCodeOpt.map(doTestCode),
      descriptionOpt.map(doDescription),
      defineArgsOpt.map(doDefineArgs),
      defineOutputOpt.map(doDefineArgs),
      Some(utl.trimEnd(doRunInGroup(runInGroup))),
      endRunGroup.map(e => doEndRunGroup(e)),
      preemptive.map(e => doDescValueClauseType(e)),
      doMaTypeChoicesOpt(choices)
    ).flatten

    if (components.nonEmpty) {
      header + "\n  " + I(doubleNewLine(components)) + "\n" + G(closeBlock)
    }
    else header + "\n" + G(closeBlock)
  }

  private def doAggregateMacro(aggregateMacro: ast.AggregateMacro): String = {
    val ast.AggregateMacro(kw: ast.Terminal, gid: ast.Terminal, gets: ast.Terminal,
    lowerBound: ast.Terminal, dots: ast.Terminal, upperBound, openBlock, aggregate, closeBlock) = aggregateMacro
    // ".." and the upper bound go through B, so no space is inserted before them and only
    // whitespace that followed the previous terminal in the source is kept; the nested aggregate
    // follows on its own indented line.
    val header = B(Kw(kw)) + M(gid) + M(gets) + M(lowerBound) + B(dots) + B(upperBound) + E(openBlock)
    val indented = I(doAggregateType(aggregate))
    header + "\n  " + indented + "\n" + G(closeBlock)
  }

  private def doDescValueClauseType(typ: ast.DescValueClauseType): String = {
    val ast.DescValueClauseType(kws, parenLeft, description, expression, parenRight) = typ
    val indented = I(S(description.map(doDescription)) + "\n" + doExpression(expression))
    // Multi-line content goes on its own indented lines between the parentheses; single-line
    // content is padded with one space on each side. Example: with no description and expression
    // "x > 1" the clause ends in "( x > 1 )".
    val parenStuff = if (indented.contains("\n")) {
      "\n  " + indented + "\n"
    }
    else s" $indented "
    // The first keyword starts the line; any further keywords follow as middle terminals, each
    // with recased spelling.
    B(Kw(kws.head)) + kws.tail.map(Kw).map(M).mkString + E(parenLeft) + parenStuff + G(parenRight)
  }

  private def doDefineArgs(source: ast.DefineArgs): String = {
    // One argument definition: id, optional array bounds, gets, expression and optional
    // description, with trailing whitespace removed so doubleNewLine controls the spacing between
    // arguments.
    def pDefineArgType(dat: ast.DefineArgType): String = {
      val ast.DefineArgType(gid, arrayDecl, getsTl, expression, descriptionOpt) = dat
      val dStr = descriptionOpt.map(doDescription).getOrElse("")
      utl.trimEnd(B(gid) + doArrayDeclaration(arrayDecl) + M(getsTl) + doExpression(expression) + dStr)
    }
    // An empty argument list renders as "" rather than as an empty block.
    if (source.args.nonEmpty) {
      val argsStr = I(doubleNewLine(source.args.map(pDefineArgType)))
      B(Kw(source.kw)) + E(source.openBlock) + "\n  " + argsStr + "\n" + G(source.closeBlock)
    }
    else ""
  }

  private def doArrayDeclaration(declaration: Option[ast.ArrayDeclType]): String = {
    declaration match {
      case None => ""
      case Some(t) =>
        // "[" goes through B, so it follows the id with no inserted space.
        B(t.lBracket) + M(t.lowerBound) + M(t.dots) + M(t.upperBound) + M(t.rBracket)
    }
  }

  private def doRunInGroup(rig: ast.RunInGroup): String = {
    doRunInGroupChoice(rig.kw)(rig.choice)
  }

  /**
   * runKw defaults to None, in which case the choice is written without a leading keyword.
   */
  private def doRunInGroupChoice(runKw: Option[ast.Terminal] = None)
                                (choice: ast.RunInGroupChoice): String = {
    val runStr = runKw.map(B).getOrElse("")
    choice match {
      case ast.RunInParallel(i, p) => runStr + M(i) + M(p)
      case v: ast.RunInProgression => runStr + M(v.i) + M(v.p)
      case ast.RunInSequence(i, s, None) => runStr + M(i) + M(s)
      // With a repeat, the repeat assignment follows the two sequence terminals.
      case ast.RunInSequence(i, s, Some(repeat)) => runStr + M(i) + M(s) + doRepeatGetsChoice(repeat)
      // Same layout as doDescValueClauseType: multi-line content on its own indented lines,
      // single-line content padded by one space inside the parentheses.
      case v: ast.RunInWhen =>
        val indented = I(S(v.drvc.description.map(doDescription)) + "\n" + doExpression(v.drvc.expression))
        val parenStuff = if (indented.contains("\n")) {
          "\n  " + indented + "\n"
        }
        else s" $indented "
        runStr + M(v.kw) + E(v.parenLeft) + parenStuff + G(v.parenRight)
      case v: ast.RunInWhile =>
        val indented = I(S(v.description.map(doDescription)) + "\n" + doExpression(v.expression))
        val parenStuff = if (indented.contains("\n")) {
          "\n  " + indented + "\n"
        }
        else s" $indented "
        runStr + M(v.kw) + E(v.parenLeft) + parenStuff + G(v.parenRight)
    }
  }

  /**
   * Recursive renderer; most branches emit terminals through M, so each piece carries its own
   * leading space and callers often trim the result.
   */
  private def doExpression(source: ast.Expression): String = {
    source match {
      case v: ast.NumberExpression => M(v.value) + M(v.gUnits)
      case v: ast.ParenExpression => M(v.parenLeft) + doExpression(v.expression) + M(v.parenRight)
      case v: ast.UnaryOpExpression => M(Kw(v.op)) + doExpression(v.expression)
      case v: ast.BoolLiteralExpression => M(Kw(v.value))
      case v: ast.StringLiteralExpression =>
        // The literal is unquoted, every '"' inside gets a backslash, and the text is re-wrapped
        // in double quotes in place of the source lexeme.
        val escaped = '"' + escapeString(unquote(v.value.lexeme)) + '"'
        M(v.value, altLexeme = escaped)
      case v: ast.ElapsedNoArgExpression => M(Kw(v.kw))
      case v: ast.CustomUriExpression => doCustomUriExpression(v)
      case v: ast.IdExpression => doIdExpression(v)
      case v: ast.ArithExpression => doArithExpression(v)
      case v: ast.RelExpression =>
        doExpression(v.left) + (v.right match {
          case None => ""
          case Some((op, r)) => M(Kw(op)) + doExpression(r)
        })
      case v: ast.ArrayExplicitExpression =>
        // Up to maxCols elements stay on one line, joined by ", "; each element is trimmed first
        // so only these separators space them.
        val maxCols = 10
        val strs = v.elements.map(doExpression).map(_.trim)

        val res = if (strs.length <= maxCols) {
          G(v.lBracket) + strs.mkString(", ") + M(v.rBracket)
        }
        else {
          val numLines= math.ceil(strs.length.toFloat / maxCols).toInt
          val lines: Seq[String] =  0.to(numLines)
            .map(line => {
              val offset = line * maxCols
              strs.slice(offset, offset + maxCols)
                .mkString("", ", ", if (line < numLines - 1) "," else "")
            })
          val contents = lines.mkString("\n")
          // The rows are indented between the opening bracket line and a closing bracket at the
          // start of its own line.
          G(v.lBracket) + "\n  " + I(contents) + "\n" + B(v.rBracket)
        }
        " " + res
      case v: ast.ArrayRangesExpression =>
        val src = tethyslSource.text
        // Range arrays are not reformatted: the raw source text between the brace indexes is
        // copied, trimmed, stripped of leading and trailing empty lines and re-indented. The brace
        // lexemes are written directly, without their whitespace.
        val contents = src.substring(v.openBlock.index + 1, v.closeBlock.index).trim
        val trimmed = utl.noLeadingTrailingEmptyLines(contents, trimLeading = true)
        val indented = I(trimmed)
        " " + v.openBlock.lexeme + "\n" + "  " + indented + "\n" + v.closeBlock.lexeme
    }
  }

  private def doArithExpression(source: ast.ArithExpression): String = {
    // Left operand first, then each operator and right operand in source order.
    val rights = source.ops.map { case (op, r) => M(Kw(op)) + doExpression(r) }
    doExpression(source.left) + rights.mkString
  }

  private def doCustomUriExpression(e: ast.CustomUriExpression): String = {
    M(e.qualification) + M(e.quotedId)
  }

  private def doQidOrIdExpression(e: ast.QidOrIdExpression): String = {
    e match {
      case v: ast.IdExpression => doIdExpression(v)
      case v: ast.CustomUriExpression => doCustomUriExpression(v)
    }
  }

  private def doIdExpression(e: ast.IdExpression): String = {
    // An optional prefix and its colon come before the id; both layouts end with the optional
    // array access.
    e.ps match {
      case None => M(e.gid) + doArrayAccess(e.arrayAccess)
      case Some(prefixed) =>
      M(prefixed.gprefix) + M(prefixed.colon) +
        M(e.gid) + doArrayAccess(e.arrayAccess)
    }
  }

  private def doArrayAccess(aa: Option[ast.ArrayAccessType]): String = {
    aa match {
      case None => ""
      // All three parts use B, so nothing is inserted between "[", index and "]", e.g. "a[2]".
      case Some(t) => B(t.lBracket) + B(t.arrayIndex) + B(t.rBracket)
    }
  }

  /**
   * Returns None for no choices, so the enclosing component list skips the slot instead of holding
   * an empty entry.
   */
  private def doMaTypeChoicesOpt(choices: Seq[ast.MATypeChoice]): Option[String] = {
    if (choices.nonEmpty) {
      Some(doMaTypeChoices(choices))
    }
    else {
      None
    }
  }

  private def doMaTypeChoices(choices: Seq[ast.MATypeChoice]): String = {
    // Each choice kind maps to its renderer and the results are joined with one blank line between
    // them; nested aggregates get topLevel = false.
    doubleNewLine(choices.map {
      case m: ast.MATypeChoiceAggregate => doAggregateType(m.aggregateType, topLevel = false)
      case m: ast.MATypeChoiceAggregateMacro => doAggregateMacro(m.aggregateMacro)
      case m: ast.MATypeChoiceBehavior => doBehavior(m.behavior)
      case m: ast.MATypeChoiceCall => doCallType(m.call)
      case m: ast.MATypeChoiceInsert => doInsertType(m.insert)
      case m: ast.MATypeChoiceReadData => doReadDataType(m.readData)
      case m: ast.MATypeChoiceReadDatum => doReadDatum(m.readDatum)
      case m: ast.MATypeChoiceSendData => doSendDataType(m.sendData)
      case m: ast.MATypeChoiceSysLog => doSyslogType(m.syslog)
      case m: ast.MATypeChoiceAssign => doAssignType(m.assign)
      case m: ast.MATypeChoiceTouch => doTouchType(m.touch)
    })

  }

  private def doIdGetsString(x: ast.IdGetsString): String = {
    M(Kw(x.id)) + M(x.gets) + M(x.str)
  }

  private def doCallPriority(x: ast.CallPriority): String = {
    M(Kw(x.kw)) + M(x.gets) + M(Kw(x.bool))
  }

  private def doCallType(call: ast.CallType): String = {
    val ast.CallType(kw, refId, idOpt, priorityHereOpt, descriptionOpt) = call

    val idStr = idOpt.map(doIdGetsString).getOrElse("")
    val refIdStr = doIdGetsString(refId)
    val priorStr = priorityHereOpt.map(doCallPriority).getOrElse("")
    // Attributes follow the keyword in the order id, refId, priority, with trailing whitespace
    // after the last one removed.
    val attrsStr = utl.trimEnd(idStr + refIdStr + priorStr)
    // A description goes on the next line, indented by two spaces.
    B(Kw(kw)) + (descriptionOpt match {
      case None => attrsStr
      case Some(description) => attrsStr + "\n  " + I(doDescription(description))
    })
  }

  private def doInsertType(insert: ast.InsertType): String = {
    val ast.InsertType(kw, gfile, gidOpt, blockOpt) = insert
    val idStr = gidOpt.map(doIdGetsString).getOrElse("")
    val header = B(Kw(kw)) + M(gfile) + idStr
    val bodyStr = blockOpt match {
      case None => ""
      case Some(block) =>
        val components = Seq(
          block.description.map(doDescription),
          doInsertStatementOpt(block.insertStatements)
        ).flatten
        // An empty block keeps its braces on consecutive lines; otherwise description and insert
        // statements go on indented lines between them.
        if (components.isEmpty) {
          E(block.openBlock) + "\n" + G(block.closeBlock)
        }
        else {
          E(block.openBlock) + "\n" +
            "  " +  I(components.mkString("\n")) + "\n" +
            G(block.closeBlock)
        }
    }
    header + bodyStr
  }

  private def doReadDataType(readData: ast.ReadDataType): String = {
    def pIntPer(intPerChoice: ast.IntervalOrPeriodChoice): String = {
      intPerChoice match {
        case ast.IntervalChoice(ast.IntervalType(kwi, parenLeft, idExpression, expression, parenRight)) =>
          M(Kw(kwi)) + M(parenLeft) + doIdExpression(idExpression) + doExpression(expression) + M(parenRight)
        case v: ast.PeriodChoice =>
          M(Kw(v.kw)) + M(v.parenLeft) + doExpression(v.expression) + M(v.parenRight)
      }
    }

    val ast.ReadDataType(kw, idOpt, strategyOpt, openBlock, descriptionOpt, whileOpt, endRunGroup, intPerChoiceOpt,
    idExpressions, closeBlock) = readData
    val attributes: Seq[String] = Seq(
      idOpt.map(doIdGetsString),
      strategyOpt.map(doIdGetsString)
    ).flatten
    val attributesStr = if (attributes.nonEmpty) {
      attributes.mkString
    }
    else ""
    val beginning = B(Kw(kw)) + attributesStr
    // A space is added before "{" unless the text so far already ends with a newline and optional
    // whitespace; (?s) lets ".*" match across newlines. G drops the brace's own non-comment
    // whitespace.
    val header = beginning + (if (beginning.matches("(?s).*\n\\s*$")) "" else " ") + G(openBlock)
    val components = Seq(
      descriptionOpt.map(doDescription),
      whileOpt.map(doDescValueClauseType),
      intPerChoiceOpt.map(pIntPer).map(utl.trimEnd),
      endRunGroup.map(doEndRunGroup)
    )
    // Clause lines come first, then each id expression trimmed on its own line, and the whole body
    // is indented by I.
    val indented = I(
      components.flatten.mkString("\n") + "\n" +
        idExpressions.map(doIdExpression).map(_.trim).mkString("\n")
    )
    header + "\n" + "  " +  indented + "\n" + G(closeBlock)
  }

  private def doRepeatGetsChoice(r: ast.RepeatGetsChoice): String = {
    // Uses the id when present, else the unsigned integer; if both are None, Option.get throws
    // NoSuchElementException.
    val what = r.repeatType.id.orElse(r.repeatType.unsignedInt).get
    M(r.id) + M(r.gets) + M(what)
  }

  private def doReadDatum(readDatum: ast.ReadDatumType): String = {
    val ast.ReadDatumType(kw, idOpt, repeatOpt, openBlock, descriptionOpt, endRunGroup, idExpression, closeBlock) =
      readDatum
    val attributes: Seq[String] = Seq(
      idOpt.map(doIdGetsString),
      repeatOpt.map(doRepeatGetsChoice)
    ).flatten
    val attributesStr = attributes.mkString
    val header = B(Kw(kw)) + attributesStr + E(openBlock)

    // The id expression, trimmed, is always the last line, after the optional description and end
    // clause.
    val components = Seq(
      descriptionOpt.map(doDescription),
      endRunGroup.map(doEndRunGroup),
      Some(doIdExpression(idExpression).trim)
    ).flatten
    val indented = I(components.mkString("\n"))
    header + "\n  " + indented + "\n" + G(closeBlock)
  }

  def doService(x: ast.Service): String = {
    // The service name is written lowercased whatever its case in the source.
    M(Kw(x.kw)) + M(x.gets) + M(x.service, altLexeme = x.service.lexeme.toLowerCase)
  }

  private def doSendDataType(sendData: ast.SendDataType): String = {
    def doSendDataDestination(x: ast.SendDataDestination): String = {
      val ast.SendDataDestination(kw, gets, destination) = x
      M(Kw(kw)) + M(gets) + M(destination)
    }

    val ast.SendDataType(kw, service, destinationOpt, parenLeft, argument, moreArguments, parenRight) =
      sendData
    // The first argument and the arguments paired with separators form one list; the separator
    // terminals are dropped and replaced by ",\n  ".
    val arguments = Seq(argument) ++ moreArguments.map(_._2)

    val destinationStr = destinationOpt.map(doSendDataDestination).getOrElse("")

    // Each argument is an id expression with optional units, trimmed and placed on its own
    // indented line between the parentheses.
    val argumentsStr = arguments.map( argument2 => {
      val ast.SendDataArgument(idExpression, withUnitsOpt) = argument2
      val idStr = doIdExpression(idExpression)
      val unitsStr = withUnitsOpt.map(wu => M(wu.kw) + M(wu.units)).getOrElse("")
      (idStr + unitsStr).trim
    }).mkString(",\n  ")

    B(Kw(kw)) + doService(service) + destinationStr + E(parenLeft) + "\n  " + argumentsStr + "\n" + G(parenRight)
  }

  private def doSyslogType(syslog: ast.SyslogType): String = {
    def doSyslogFragment(fragment: ast.SyslogFragment): String = {
      fragment match {
        case vt: ast.SyslogFragmentString =>
          val v = vt.string
          val escaped = '"' + escapeString(unquote(v.lexeme)) + '"'
          // String fragments are re-escaped like string literals in doExpression, and their
          // trailing whitespace is dropped.
          E(v, altLexeme = escaped)
        case vt: ast.SyslogFragmentIdExpression =>
          vt.withUnits match {
            case Some(withUnits) =>
              doQidOrIdExpression(vt.qidOrId) + M(withUnits.kw) + M(withUnits.units)
            case None =>
              doQidOrIdExpression(vt.qidOrId)
          }
      }
    }

    val ast.SyslogType(kw, severityOpt, serviceOpt, fragment, moreFrags) = syslog
    val severityStr = severityOpt.map(Kw).map(M).getOrElse("")
    val serviceStr = serviceOpt.map(doService).getOrElse("")
    val frag0Str = doSyslogFragment(fragment)
    // Each further fragment is preceded by its operator terminal, written with M.
    val fragsStr = moreFrags.map { case (op, frag) => M(op) + doSyslogFragment(frag) }
    // Severity and service are optional; trailing whitespace after the last fragment is removed.
    B(Kw(kw)) + severityStr + serviceStr + utl.trimEnd(frag0Str + fragsStr.mkString)
  }

  private def doAssignType(assign: ast.AssignType): String = {
    val ast.AssignType(kw, idOpt, runInGroup, openBlock, assigns, closeBlock) = assign

    val idStr = idOpt.map(doIdGetsString).getOrElse("")
    val assignTypeStr = B(Kw(kw)) + idStr + doRunInGroup(runInGroup)
    val assignments: Seq[String] = assigns.map { case (qidOrId, gets, expression) =>
      (doQidOrIdExpression(qidOrId) + M(gets) + doExpression(expression)).trim
    }
    // With braces, assignments go one per indented line, and closeBlock is read with .get, so a
    // present openBlock requires a present closeBlock.
    openBlock match {
      case Some(open) =>
        assignTypeStr + E(open) + "\n  " + I(assignments.mkString("\n")) + "\n" + G(closeBlock.get)
      case None =>
        // Without braces, each assignment becomes its own line that repeats the trimmed header.
        // Example: header H with assignments "a = 1" and "b = 2" gives "H a = 1\nH b = 2".
        assignments
          .map(assignment => assignTypeStr.trim + " " + assignment)
          .mkString("\n")
    }
  }

  private def doTouchType(touch: ast.TouchType): String = {
    val ast.TouchType(kw, idOpt, runInGroup, openBlock, touches, closeBlock) = touch

    val idStr = idOpt.map(doIdGetsString).getOrElse("")
    val touchTypeStr = B(Kw(kw)) + idStr + doRunInGroup(runInGroup)
    val touchStrs: Seq[String] = touches.map(doIdExpression).map(_.trim)
    // Same two layouts as doAssignType, with touched id expressions in place of assignments.
    openBlock match {
      case Some(open) =>
        touchTypeStr + E(open) + "\n  " + I(touchStrs.mkString("\n")) + "\n" + G(closeBlock.get)
      case None =>
        touchStrs
          .map(touchStr => touchTypeStr.trim + " " + touchStr)
          .mkString("\n")
    }
  }

  private def doInsertStatementOpt(settings: Seq[ast.InsertStatement]): Option[String] = {
    if (settings.nonEmpty) {
      // Insert statements are joined with single newlines, not blank lines.
      Some(settings.map(doInsertStatement).mkString("\n"))
    }
    else None
  }
  private def doInsertStatement(statement: ast.InsertStatement): String = {
    val ast.InsertStatement(kw, idExpr, gets, expression, description) = statement
    val dStr = description.map(doDescription).getOrElse("")
    // The statement is built from the id expression's gid and array access, then gets, expression
    // and optional description.
    B(Kw(kw)) + M(idExpr.gid) + doArrayAccess(idExpr.arrayAccess) + M(gets) + doExpression(expression) + dStr
  }

  private def doBehavior(behavior: ast.Behavior): String = {
    val ast.Behavior(kw, gid, id2Opt, block) = behavior

    val id2Str = id2Opt.map(doIdGetsString).getOrElse("")
    val header = B(Kw(kw)) + M(gid) + id2Str
    val behaviorId = unquote(gid.lexeme)
    val components = Seq(
      block.description.map(doDescription),
      Some(doRunInGroup(block.runInGroup)),
      block.endRunGroup.map(doEndRunGroup),
      if (block.settings.nonEmpty) {
        // Settings are listed one per line after the description, run-in-group and end clause;
        // run-in-group is always included.
        Some(block.settings.map(doSettingType(behaviorId, _)).mkString("\n"))
      }
      else None
    ).flatten
    val bodyStr: String = if (components.isEmpty) {
      E(block.openBlock) + "\n" + G(block.closeBlock)
    }
    else {
      E(block.openBlock) + "\n" +
      "  " +  I(components.mkString("\n")) + "\n" +
      G(block.closeBlock)
    }
    header + bodyStr
  }

  private def doSettingType(behavior: String, setting: ast.SettingType): String = {
    setting match {
      case t: ast.SettingTypeChoice1 =>
        val ast.SettingTypeChoice1(kw, id, gets, expression) = t
        val w = doIdExpression(id)
        val y = M(gets) + utl.trimEnd(doExpression(expression))
        // The first setting form is rebuilt from trimmed pieces joined by single spaces: keyword,
        // id, then gets with its expression.
        utl.trimEnd(B(kw)) + " " + w.trim + " " + y.trim
      case t: ast.SettingTypeChoice2 =>
        val ast.SettingTypeChoice2(id, idStr) = t
        val w = doIdExpression(id)
        val y = idStr match {
          case vt: ast.IdStrString =>
            val v = vt.string
            val escaped = '"' + escapeString(unquote(v.lexeme)) + '"'
            M(v, altLexeme = escaped)
          case vt: ast.IdStrIdExpression =>
            doIdExpression(vt.idExpression)
        }
        // The second form is an id followed by a re-escaped quoted string or by another id
        // expression, separated by one space.
        w.trim + " " + y.trim
    }
  }

  /**
    * Convert Option[String] to empty string if it's a None
    *
    * @param s  A optional string
    * @return   Either the string or an empty string
    */
  private def S(s: Option[String]): String = s.getOrElse("")

  /**
    * Indent string. Will add'l indent any newline chars
    *
    * @param s       String to indent
    * @param trim    Trim s before indenting?
    * @param indent  String to use as indent
    * @return        A new string
    */
  private def I(s: String, trim: Boolean = true, indent: String = "  "): String = {
    (if (trim) s.trim else s).replaceAll("\n", "\n" + indent)
  }

  /**
   * In the replacement string a backslash escape and a quote produce a literal backslash before
   * each '"', so a"b becomes a\"b.
   */
  private def escapeString(s: String): String = s.replaceAll("\"", "\\\\\"")

  private def unquote(s: String): String = utl.unquote(s)

  /**
    * Concatenate a sequence of strings with newlines. Ensures each element is separated from the
    * next with exactly one empty line
    *
    * @param seq A sequence of strings
    * @return    The sequence separated by a blank line
    */
  private def doubleNewLine(seq: TraversableOnce[String]): String = {
    // Builds the result incrementally; an empty input yields "".
    val b = StringBuilder.newBuilder
    var first = true
    for (x <- seq) {
      if (first) {
        // The first element keeps its leading text and loses only trailing whitespace; later
        // elements are trimmed on both sides and preceded by "\n\n", giving exactly one blank line
        // between elements.
        b.append(utl.trimEnd(x))
        first = false
      }
      else {
        b.append("\n\n").append(x.trim)
      }
    }
    b.toString()
  }
}

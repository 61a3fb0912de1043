/*
 * Produces LSP completion items for TethysL source at the cursor position. The entry method first
 * tries a cached compile failure that sits on the cursor's line. If there is none, it compiles the
 * source cut off at the cursor and uses that failure instead. The failure's list of expected
 * tokens goes to PriorityBuilder, which picks a kind of suggestion: services, strategies,
 * behaviors, behavior settings, insert files, insert settings, units, or per-token snippets. Items
 * keep the order they were added through sortText, are deduplicated by label, and are returned as
 * a Java list. A lazily created instance held by the companion object is shared by all callers.
 */
package org.pritador.tethysl.lsp.server

import org.eclipse.lsp4j.*
import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.parsing.ast
import org.pritador.tethysl.core.CompileResult
import org.pritador.tethysl.core.CompileResultFailure
import org.pritador.tethysl.core.CompileResultSuccess
import java.util
import scala.collection.mutable.ArrayBuffer
import org.pritador.tethysl.lsp.TLCompileResult
import org.pritador.tethysl.lsp.TLCompiler

import scala.jdk.CollectionConverters.*
import scala.collection.mutable

/**
 * The constructor is private, so callers get the shared object through Completions.instance.
 */
class Completions private () {
  /**
   * Three double quotes. It serves as the byLabel key for the description snippet and also builds
   * that snippet's text.
   */
  private val TDQ = "\"\"\""

  /**
   * Public entry point. A cached failure is used only when it passes useFailure; otherwise the
   * truncated compile decides the result.
   */
  def getCompletionItems(
    params: CompletionParams,
    source: String,
    tlCompileResultOpt: Option[TLCompileResult]
  ): util.List[CompletionItem] = {

    scribe.trace(s"getCompletionItems: completionParams=${params}")

    // LSP positions are zero-based. Adding 1 gives the one-based line that useFailure compares
    // with crf.position.line, and the one-based column of the character at the cursor.
    val line = params.getPosition.getLine + 1
    val col  = params.getPosition.getCharacter + 1

    scribe.debug(s"getCompletionItems: line,col=$line,$col")

    // If we have a recent CompileResultFailure, use that.
    tlCompileResultOpt match {
      // The null guard also covers a Some that wraps null, which pattern matching on Some alone
      // would let through.
      case Some(result) if result != null =>
        result.compileResult match
          case crf: CompileResultFailure if useFailure(crf, line, col) => 
            // The early return skips the truncated compile, which recompiles the source.
            return getCompletionItems(Some(crf.expectedList))
          case _ =>
      case _ =>
    }

    // Else construct a truncated file at the point of completion and try to compile that.
    doTruncatedCompile(line, col, source)
  }

  private def useFailure(crf: CompileResultFailure, line: Int, col: Int): Boolean = {
    if (crf.expectedList.nonEmpty) {
      scribe.debug(s"CRF: line=${crf.position.line} col=${crf.position.col}")
      if (crf.position.line == line) {
        // Success. Use this
        return true
      }
    }
    false
  }

  /**
   * Compiling only the text before the cursor makes the parser fail where the user stopped typing,
   * so its expected list names what can follow the cursor.
   */
  private def doTruncatedCompile(
    line: Int,
    col: Int,
    source: String
  ): util.List[CompletionItem] = {

    def compileTruncated(): CompileResult = {

      val index = org.pritador.tethysl.core.cutil.computeIndexFromPosition(source, line, col)

      // The log shows up to 30 characters on each side of the cut, with newlines and tabs escaped
      // so the excerpt stays on one line.
      scribe.debug({
        def escape(s: String) = s
          .replaceAll("\n", "\\\\n")
          .replaceAll("\t", "\\\\t")
        val chunkSize = 30 // chars
        // slice clamps out-of-range bounds, so an index under 30 gives a shorter leading chunk
        // instead of throwing.
        val pre =  escape(source.slice(index - chunkSize, index))
        val pos = escape(source.slice(index, index + chunkSize))
        s"""compiling truncated until index=$index  (line=$line, col=$col):
           |    ⟨${fansi.Color.Yellow(pre)}⟩⟨${fansi.Color.Yellow(pos)}⟩
           |""".stripMargin
      })

      // A zero or negative index compiles an empty source.
      val truncated = if index > 0 then source.substring(0, index) else ""

      val tethyslSource = TethysLSource(truncated)
      val compiler = TLCompiler.tethysl
      val cr = compiler.compile(tethyslSource)
      scribe.debug(s"cr = $cr")
      cr
    }

    // A successful compile, or a failure on a different line, becomes None, which later yields an
    // empty list.
    val expectedListOpt = (compileTruncated() match {
      case crf: CompileResultFailure => Some(crf)
      case _                         => None
    })
    .filter(useFailure(_, line, col))
    .map(_.expectedList)
    getCompletionItems(expectedListOpt)
  }

  /**
   * Turns an optional expected list into the final Java list. None or an empty list gives no
   * items.
   */
  private def getCompletionItems(expectedListOpt: Option[Seq[String]]): util.List[CompletionItem] = {
    scribe.debug(
      s"expectedListOpt = ${expectedListOpt.map(
        _.map("  -> `" + _ + "`")
          .mkString("\n", "\n", "\n")
      )}"
    )
    var completionItems =
      if (expectedListOpt.isDefined && expectedListOpt.get.nonEmpty)
        getCompletionItems(expectedListOpt.get)
      else Seq.empty

    val distinct = distinctCompletionItems(completionItems)
    scribe.debug(s"added completion items ${distinct.length}")
    // Labels are logged at debug level only for short lists of fewer than 20; the full list goes
    // to trace.
    if (distinct.nonEmpty && distinct.length < 20) {
      scribe.debug("\n" + distinct.map(s => s"  => `${s.getLabel}`").mkString("\n"))
    }
    scribe.trace(
      distinct
        .map(s => s"  => `${s.getLabel}`")
        .mkString(s"${distinct.length} completions:\n", "\n", "")
    )
    distinct.asJava
  }

  /**
   * Keeps the first item seen for each label and preserves order. For example, labels a, b, a
   * become a, b.
   */
  private def distinctCompletionItems(cis: Seq[CompletionItem]): Seq[CompletionItem] = {
    val done      = mutable.HashSet[String]()
    val result    = ArrayBuffer[CompletionItem]()
    for (ci <- cis) {
      if (!done(ci.getLabel)) {
        result += ci
        done += ci.getLabel
      }
    }
    result.toSeq
  }

  /**
   * When both description and markdown are given, markdown is applied last, so it replaces the
   * plain documentation.
   */
  private def newCi(
    label: String,
    kind: CompletionItemKind,
    detail: Option[String] = None,
    description: Option[String] = None,
    markdown: Option[String] = None
  ) = {
    val ci = new CompletionItem(label)
    ci.setKind(kind)
    detail.foreach(ci.setDetail)
    description.foreach(ci.setDocumentation)
    markdown.foreach(md => ci.setDocumentation(MarkupContent("markdown", md)))
    ci
  }

  /**
   * Maps the expected tokens to items. The first element of PriorityBuilder's pair picks the
   * branch; only the Severity and Strategy branches look at the second element.
   */
  private def getCompletionItems(expectedList: Seq[String]): Seq[CompletionItem] = {
    val res = ArrayBuffer[CompletionItem]()

    /**
     * Add `ci` to `res`, setting `sortText` so it stays in the same order.
     */
    def addCi(ci: CompletionItem): Unit = {
      // The count is zero-padded to seven digits, so string sorting matches the order of addition.
      // The third item gets "_sort0000002".
      val count = res.size // use this to maintain the order in which they're added
      ci.setSortText(f"_sort$count%07d")
      res += ci
    }

    // Names are sorted. Unless onlyNames is set, each label carries a "service=" prefix.
    def addServices(onlyNames: Boolean = false): Unit = {
      ast.serviceNames.sorted
        .map { name => 
          val s = if (onlyNames) name else s"service=$name"
          newCi(s, CompletionItemKind.Constant)
        }
        .foreach { ci => addCi(ci) }
    }

    // Names are always quoted. For a strategy named x, the label is strategy="x", or just "x" with
    // onlyNames.
    def addStrategies(onlyNames: Boolean = false): Unit = {
      ast.readDataStrategies.sorted
        .map { name => 
          val sq = "\"" + name + "\""
          val s = if (onlyNames) sq else s"strategy=$sq"
          newCi(s, CompletionItemKind.Constant)
        }
        .foreach { ci => addCi(ci) }
    }

    PriorityBuilder.get(expectedList) match
      case (Priority.Severity, rest) =>
        ast.severityNames.sorted
          .map { name => newCi(name, CompletionItemKind.Constant) }
          .foreach { ci => addCi(ci) }
        // The remainder is classified again. When it points to a service, "service=" items follow
        // the severity names.
        PriorityBuilder.get(rest)._1 match
          // include `service=` as well
          case Priority.Service => addServices()
          case _ =>

      case (Priority.Service, _) =>
        addServices()

      case (Priority.ServiceName, _) =>
        addServices(true)

      case (Priority.Strategy, rest) =>
        // The id snippet goes first when "id" is also expected, so it sorts ahead of the strategy
        // items.
        if (rest.contains("id")) addCi(snippets.id)
        addStrategies()

      case (Priority.StrategyName, _) =>
        addStrategies(true)

      case (Priority.BehaviorId, _) => 
        getBehaviorCompletions.foreach(ci => addCi(ci))

      case (Priority.SettingIdentifier(behaviorId), _) => 
        getBehaviorSettingCompletions(behaviorId, false).foreach(ci => addCi(ci))

      case (Priority.OutputArgRhs(behaviorId), _) => 
        getBehaviorSettingCompletions(behaviorId, true).foreach(ci => addCi(ci))

      case (Priority.Filename4insert, _) =>
        getInsertFileCompletions.foreach(ci => addCi(ci))

      case (Priority.LhsInInsert(insertId), _) => 
        getLhsInInsertCompletions(insertId).foreach(ci => addCi(ci))

      case (Priority.Unit, _) => 
        getUnitCompletions.foreach(ci => addCi(ci))

      // Fallback: each expected token becomes one item, either its snippet, a special expansion,
      // or a plain label.
      case (Priority.None, _) =>
        for (expectedItem <- expectedList) {
          if (snippets.byLabel.contains(expectedItem)) {
            addCi(snippets.byLabel(expectedItem))
          } else {
            expectedItem match
              // These tokens add no item.
              case "\""         => // skip
              case "$"          =>
              case "%"          =>
              case "1"          =>
              // An identifier slot offers the universal snippet.
              case "[identifier]" => identifierCompletions.map( ci => addCi(ci))
              case "<:duration" => durationCompletions.map( ci => addCi(ci))
              // Any other token is offered as plain text with the token as its label.
              case _ => addCi(new CompletionItem(expectedItem))
          }
        }

    res.toSeq
  }

  /**
   * These are fixed sample values, and the detail text marks them as examples.
   */
  private def durationCompletions = {
    List(
      "P5M", "P15M", "P1H", "P1H30M", "P3H"
    ).map(duration => newCi(duration, CompletionItemKind.Constant, Some("(example of duration)")))
  }

  /**
   * Walks the mission directory for .tethysl files and offers each file name without its
   * extension.
   */
  private def getInsertFileCompletions: List[CompletionItem] = {
    val missionDir = TLCompiler.getMissionDirForInsertFileCompletions
    scribe.debug(s"missionDir=$missionDir")
    val list = ArrayBuffer[CompletionItem]()
    org.pritador.tethysl.core.cutil.traverseDirectory(missionDir, ".tethysl") { filename =>
      val noExt = org.pritador.tethysl.core.cutil.removeExtension(filename)
      val ci = CompletionItem(noExt)
      ci.setKind(CompletionItemKind.Constant)
      list += ci
    }
    list.toList
  }

  /**
   * Adds the .tethysl extension to the insert id, resolves and compiles that script, and offers
   * the keys of its settings symbols as fields. A script that does not resolve, or does not
   * compile, gives no items.
   */
  private def getLhsInInsertCompletions(insertId: String): List[CompletionItem] = {
    val tethyslName = org.pritador.tethysl.core.cutil.addExtension(insertId, ".tethysl")
    val compiler = TLCompiler.tethysl
    compiler.resolveMissionScript(tethyslName)
    .map { ms =>
      val tethyslSource = TethysLSource(ms.contents, tethyslName)
      val result = compiler.compile(tethyslSource)
      result match
        case cr: CompileResultSuccess => 
          cr.info.symbols.settings.keys.toList
        case _ => List.empty
    }
    .getOrElse(List.empty)
    .map(label => newCi(label, CompletionItemKind.Field))
  }

  private def identifierCompletions = List(
    snippets.universal
  )

  private def getBehaviorCompletions: List[CompletionItem] = {
    val tethysDefs = TLCompiler.tethysl.tethysDefs
    tethysDefs.getBehaviors.keys.toList.map { id =>
      newCi(id, CompletionItemKind.Constant)
    }
  }

  /**
   * With outputUri set, only elements of type OutputURI are kept; otherwise every other type is
   * kept. The detail joins type and unit, for example "OutputURI (x)" for unit x.
   */
  private def getBehaviorSettingCompletions(behaviorId: String, outputUri: Boolean): List[CompletionItem] = {
    val tethysDefs = TLCompiler.tethysl.tethysDefs

    tethysDefs.getResolvedBehavior(behaviorId) match
      case Some(resolvedBehavior) =>
        scribe.debug(s"resolvedBehavior: behaviorId=$behaviorId")
        resolvedBehavior.elementUris
        .filter(e => if (outputUri) e.elementType == "OutputURI" else e.elementType != "OutputURI")
        .toList
        .sortBy(_.name)
        .map { e =>
          val unitStr = s" (${e.unitId})"
          newCi(e.name, CompletionItemKind.Constant, Some(e.elementType + unitStr), e.description)
        }
      case None =>
        List.empty
  }

  /*
    Example CI:
      label  = "°C"
      detail = "degreeCelsius"
  */ 
  private def getUnitCompletions: List[CompletionItem] = {
    // Unit items show their base unit, when one exists, as markdown documentation.
    def newCiUnit(label: String, detail: Option[String], baseUnit: Option[String]) =
      newCi(label, CompletionItemKind.Unit, detail, None, baseUnit.map(b => s"Base unit: `$b`"))

    val units = TLCompiler.tethysl.baseInfo.unitMan.units

    val direct = units.map { u => 
      newCiUnit(u.name, detail = None, u.baseUnit)
    }

    // Each abbreviation gets the unit's full name as detail. Labels that contain a space are
    // dropped, so only single-token abbreviations are offered.
    val abbreviations = units
      .flatMap(u => u.abbreviation.map(a => newCiUnit(a, Some(u.name), u.baseUnit)))
      .filterNot(_.getLabel.contains(" "))

    (direct ++ abbreviations).sortBy(_.getLabel).toList
  }

  /**
   * Snippet bodies use LSP snippet syntax: ${n:text} is a tab stop with a placeholder, ${n|a,b|}
   * is a choice list, and $0 is the final cursor position. The items are built once, when the
   * object is first accessed.
   */
  object snippets {
    val aggregate = snippet("aggregate", "Insert an aggregate snippet", 
        """aggregate ${1:name} {
           |  arguments {
           |    ${2:name} = ${3:value} ${4:unit}
           |  }
           |  output {
           |    ${5:name} = ${6:value} ${7:unit}
           |  }
           |  $0
           |}
           |""".stripMargin
        )
    val arguments = snippet("arguments", "Start arguments section", 
        """arguments {
           |  ${1:name} = ${2:value}
           |}
           |""".stripMargin
        )
    /**
     * Fills a choice list with the behavior ids known to the compiler at that time.
     */
    val behavior = {
      val tethysDefs = TLCompiler.tethysl.tethysDefs
      val ids = tethysDefs.getBehaviorIds
      snippet("behavior", "Insert a behavior snippet", 
        """behavior ${1|%s|} {
           |  $0
           |}
           |""".format(ids.mkString(",")).stripMargin)
    }

    /**
     * Joining with a leading and separating newline plus two spaces gives a newline, then the
     * opening quotes, the placeholder and the closing quotes, each indented by two spaces and
     * followed by a newline.
     */
    val description = snippet("description", "Insert a description",
      List(TDQ, "${1:description}", TDQ).mkString("\n  ", "\n  ", "\n"))
    val id = snippet("id", "Insert an id snippet", """id="${1:theID}" $0""")
    val destination = snippet("destination", "Insert a destination snippet", """destination="${1:name}" $0""")
    val insert = snippet("insert", "Insert an insert snippet", 
      """insert $0 {
           |
           |}
           |""".stripMargin
    )
    val mission = snippet("mission", "Insert a mission snippet", 
      """mission ${1:name} {
           |  arguments {
           |    ${2:name} = ${3:value} ${4:unit}
           |  }
           |  output {
           |    ${5:name} = ${6:value} ${7:unit}
           |  }
           |  $0
           |}
           |""".stripMargin
    )
    val output = snippet("output", "Start output section", 
      """output {
           |  ${1:name} = ${2:value}
           |}
           |""".stripMargin
    )
    val readData = snippet("readData", "Insert a readData snippet", 
      """readData $0 {
           |
           |}
           |""".stripMargin
    )
    val readDatum = snippet("readDatum", "Insert a readDatum snippet", 
      """readDatum $0 {
           |
           |}
           |""".stripMargin
    )
    /**
     * The while and when choices end with an open parenthesis, which leaves the condition for the
     * user to type.
     */
    val run = {
      val runTypes = List(
        "in sequence", 
        "in parallel", 
        "in progression",
        "while ( ", 
        "when ( "
      )
      snippet(
        "run", "Insert a run snippet", 
        """run ${1|%s|}""".format(runTypes.mkString(",")))
    }
    val sendData = snippet("sendData", "Insert a sendData snippet", 
      """sendData $0 (
           |
           |)
           |""".stripMargin
    )
    val set = snippet(
      "set", "Insert a set snippet",
      """set ${1:name} = ${2:value}
           |""".stripMargin
    )
    /**
     * The choice inserts either a plain space or " valgrind " between test_code and the braces.
     */
    val testCode = snippet(
      "test_code", "Insert a test_code snippet", 
      """test_code${1| , valgrind |}{{{
           |  $0
           |}}}
           |""".stripMargin
    )
    val timeout = snippet(
      "timeout", "Insert a timeout snippet", 
      """timeout duration=${1:name}""".stripMargin
    )
    /**
     * Each universal name is offered as "Universal:" followed by the name, in a single choice
     * list.
     */
    val universal = {
      val universalMan = TLCompiler.tethysl.baseInfo.universalMan
      val universals = universalMan.universalNames.map(u => s"Universal:$u")
      snippet("Universal", "Insert a universal", "${1|%s|}".format(universals.mkString(",")))
    }

    /**
     * Setting the insert text format to Snippet makes the client expand placeholders instead of
     * inserting them literally. The documentation is a markdown link keyed by the label.
     */
    private def snippet(label: String, detail: String, text: String) = {
      val ci = new CompletionItem(label)
      ci.setInsertTextFormat(InsertTextFormat.Snippet)
      ci.setKind(CompletionItemKind.Snippet)
      ci.setInsertText(text)
      ci.setDetail(detail)
      ci.setDocumentation(MarkupContent("markdown", s"<https://docs.example/tethys/kw/#$label>"))
      ci
    }

    /**
     * Keys are expected-list tokens from the parser. Only these tokens get snippets in the
     * fallback branch, and the triple-quote token maps to the description snippet.
     */
    val byLabel: Map[String, CompletionItem] = Map(
      TDQ                                  -> description,
      "aggregate"                          -> aggregate,
      "arguments"                          -> arguments,
      "behavior"                           -> behavior,
      "destination"                        -> destination,
      "id"                                 -> id,
      "insert"                             -> insert,
      "mission"                            -> mission,
      "output"                             -> output,
      "run"                                -> run,
      "readData"                           -> readData,
      "readDatum"                          -> readDatum,
      "sendData"                           -> sendData,
      "set"                                -> set,
      "test_code"                          -> testCode,
      "timeout"                            -> timeout,
    )
  }
}

/**
 * Holds the single shared Completions object.
 */
object Completions {

  private var instanceOpt: Option[Completions] = None

  /**
   * Creates the instance on the first call and returns the same one afterwards.
   */
  def instance: Completions =
    instanceOpt.getOrElse {
      scribe.debug("creating Completions.instance")
      val x = new Completions()
      instanceOpt = Some(x)
      x
    }

}

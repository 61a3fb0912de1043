package org.pritador.tethysl.cli

import org.pritador.tethysl.core.{
  CompileResult,
  CompileResultFailure,
  ParseResultSuccessBase,
  TethysLCore,
  cutil
}
import org.pritador.tethysl.core.parsing.{ast, units}
import org.pritador.tethysl.core.dsl.*
import org.pritador.tethysl.core.info.lrauv.ElementURI

import java.io.File
import collection.mutable
import collection.immutable

/** INPUT: Holds the result of a single compiler pass.
  */
private case class PassResult(
    tethyslSource: TethysLSource,
    compileResult: CompileResult,
    /** If a pass is based on XML source input, the XML is kept here (the
      * original source input, not the XML-converted-to-TethysL input).
      */
    originalSource: Option[TethysLSource] = None
)

/** Generate Markdown documentation pages for each Mission, Behavior, and more
  *
  * @param sourceMissionDir
  *   Directory in which source mission documents are found
  * @param destMissionDir
  *   Directory into which generate Markdown pages will be written
  */
class MarkdownGenerator(
    tethysl: TethysLCore,
    sourceMissionDir: String,
    destMissionDir: String
):

  /** Directory where behavior pages will be generated:
    *
    * Note that this is a sibling to missions, not a child of it.
    *
    * ../behaviors
    */
  private val destBehaviorsDir: String =
    // If destMissionDir has no parent component, getParentFile returns null and the path resolves
    // to a plain relative "behaviors".
    new File(new File(destMissionDir).getParentFile, "behaviors").getPath

  scribe.debug(s"""
  destMissionDir=$destMissionDir
destBehaviorsDir=$destBehaviorsDir
""")

  private val destOtherDefsDir: String =
    // Same sibling layout as behaviors: other definitions go beside missions, not under it.
    new File(new File(destMissionDir).getParentFile, "odefs").getPath

  /** The directory containing all mission definitions.
    */
  private val missionsDirFile = new File(sourceMissionDir)

  private def compile(tethyslSource: TethysLSource): CompileResult =
    // Only syntax is checked. The pages need just the parse tree, so semantic errors never turn a
    // page into a failure page.
    tethysl.compile(tethyslSource, onlySyntax = true)

  // ----------------------------------------------------------
  // INTERMEDIATE: Accumulated internal working data structures
  // ----------------------------------------------------------

  /** INTERMEDIATE: Holds results for all passes.
    */
  private val passResults = new mutable.HashMap[String, PassResult]()

  /** INTERMEDIATE: Determine which missions insert others
    *
    * Key = relative path filename of inserted mission (i.e. the one referenced
    * by an `@insert` statement), with extension removed. Value = list of
    * relative path filenames that insert that mission (i.e. the ones with
    * `@insert` statements), with extension removed.
    */
  private val insertedBy =
    new mutable.HashMap[String, mutable.ArrayBuffer[String]]()

  private def addInserter(insertee: String, inserter: String): Unit =
    val noExtInsertee = cutil.removeExtension(insertee)
    val noExtInserter = cutil.removeExtension(inserter)
    val inserters = insertedBy.getOrElseUpdate(
      noExtInsertee,
      mutable.ArrayBuffer.empty[String]
    )
    // Prepend order does not matter because doIncludeInserters sorts. A mission that inserts the
    // same file twice is listed twice.
    inserters.prepend(noExtInserter)

  // ----------------------------------
  // Processing control and definitions
  // ----------------------------------

  /** Generate just the mission pages, using inserter backlinks.
    *
    * @param fileExt
    *   input file extension that identifies files to process, for example,
    *   ".xml"
    */
  def generateMissionPages(fileExt: String): Unit =
    /** Which files to process, and which to skip.
      *
      * @param inputFilename
      *   relative path of input file, with extension
      * @return
      *   true if should be processed, false if not
      */
    def select(inputFilename: String): Boolean =
      // Matching is case-insensitive, and the path prefixes assume '/' separators. A leading "."
      // skips hidden files and directories.
      val lc = inputFilename.toLowerCase
      !lc.contains("regression") &&
      !lc.contains("example") &&
      !lc.startsWith("demo/") &&
      !lc.startsWith(".") &&
      !lc.startsWith("behaviorscripts/")

    // Clear data structures
    passResults.clear()
    // passResults is cleared too, so a second call does not carry pages over from an earlier run.
    insertedBy.clear()

    // Execute compiler traversal (to generate intermediary data structures
    // in order to generate the markdown in the next stage)
    traverse(fileExt)(inputFilename =>
      if select(inputFilename) then
        val file = new java.io.File(missionsDirFile, inputFilename)
        cutil.loadSource(file) match
          case Some(content) =>
            val tethyslSource = TethysLSource(content, inputFilename)
            dispatchFile(tethyslSource)
          case None =>
            println(fansi.Color.Red(s"$inputFilename: file not found"))
    )

    // processParseResults() is where all of the work is done
    processParseResults(includeInserters = true)
  end generateMissionPages

  /** Traverse all input files.
    *
    * @param fileExt
    *   Input file extension like ".tethysl" or ".xml"
    * @param p
    *   The processing function. Takes as input the relative path with
    *   extension.
    */
  private def traverse(fileExt: String)(p: String => Unit): Unit =
    cutil.traverseDirectory(sourceMissionDir, fileExt)(p)

  // ------------------------
  // Processing parse results
  // ------------------------

  /** @param includeInserters
    *   Include the "Inserted by" information on each page. Requires a first
    *   processing phase in order to determine the inserters (reverse links).
    */
  private def processParseResults(includeInserters: Boolean): Unit =
    var numProcessedOk = 0
    var numProcessedErr = 0

    // insertedBy:
    // Clear the insertedBy map since it is rebuilt below.
    insertedBy.clear()

    // insertedBy:
    // Build the insertedBy map.
    passResults.foreach {
      case (
            inputFilename: String,
            passResult: PassResult
          ) =>
        passResult.compileResult match
          case prs: ParseResultSuccessBase =>
            val insertTypes: Seq[ast.InsertType] = prs.topLevel.insertTypes
            insertTypes.foreach(insertType =>
              val insertee: String = cutil.unquote(insertType.gfile.lexeme)
              addInserter(insertee, inputFilename)
            )
          case _ => () // skip this pass result (it is a failure)
    }

    // Generate the actual file using the insertedBy data.
    println("Results:")
    // Each key still carries its input extension. For XML input that extension is ".tethysl", and
    // it is replaced with ".md".
    passResults.foreach {
      case (inputFilename: String, passResult: PassResult) =>
        val markdownName = cutil.replaceExtension(inputFilename, ".md")
        val outFile = new File(destMissionDir, markdownName)
        val parentDir = outFile.getParentFile
        // mkdirs runs only when the directory is missing. If it still cannot be created, the file
        // is skipped and not counted.
        if parentDir.exists || parentDir.mkdirs() then
          passResult.compileResult match
            case prs: ParseResultSuccessBase =>
              passResult.tethyslSource
              val markdown = doMissionElem(inputFilename, includeInserters)(
                passResult,
                prs
              )
              saveMarkdownPage(markdown, outFile, passResult.originalSource)
              cutil.printGreen(s" √ $outFile")
              numProcessedOk += 1
            case failure: CompileResultFailure =>
              // A `.tethysl` input is its own original source: its page shows no XML.
              val fromXml = passResult.originalSource.exists(_ ne passResult.tethyslSource)
              val preamble = if !fromXml then "!!! failure\n    The TethysL source could not be parsed.\n" else """!!! failure
                |    The generated TethysL source could not be parsed,
                |    likely due to source XML not being well-formed.
                |
                |Below is the compile error at the TethysL level,
                |as well as the source XML.
                |
                |!!! note ""
                |    The `*.tethysl` file name shown below does not necessarily indicate
                |    the file exists, but hints about the actual corresponding `.xml` file.
              """.stripMargin
              val failureStr = List(
                "```",
                failure.renderFailure(colored = false, contextLines = 4),
                "```"
              ).mkString("\n")
              val xmlSource = passResult.originalSource.filter(_ => fromXml) match
                case None                 => ""
                case Some(originalSource) =>
                  // For now, put it below the error
                  List(
                    """=== "Source XML"""",
                    "",
                    "    ```xml linenums=\"1\"",
                    cutil.indent(originalSource.text, "    "),
                    "    ```"
                  ).mkString("\n", "\n", "\n")
              val tethyslSource = List(
                s"""=== "${if fromXml then "Generated TethysL" else "TethysL"}"""",
                "",
                s"""    ```tethysl hl_lines="${failure.position.line}" linenums="1"""",
                cutil.indent(passResult.tethyslSource.text, "    "),
                "    ```"
              ).mkString("\n", "\n", "\n")
              val markdown =
                List(preamble, failureStr, tethyslSource, xmlSource)
                  .mkString("\n")
              saveMarkdownPage(markdown, outFile, passResult.originalSource)
              cutil.printlnRed(s" x $outFile")
              numProcessedErr += 1
            // Results that are neither a parse success nor a failure produce no page and are left
            // out of both counts.
            case _ => ()
        else println(s"Error: cannot create parent directory: ${parentDir}")
    }

    // Files skipped by select, XML conversion errors and other result types are not part of this
    // total.
    val total = numProcessedOk + numProcessedErr
    cutil.printGreen(s"==> $total files processed:")
    cutil.printGreen(s"    $numProcessedOk OK")
    cutil.printlnRed(s"    $numProcessedErr with error")
  end processParseResults

  // -------------------
  // Handling input file
  // -------------------

  private def dispatchFile(tethyslSource: TethysLSource): Unit =
    if tethyslSource.filename.endsWith(".tethysl") then
      parseTethyslFile(tethyslSource)
    else parseXmlFile(tethyslSource)
  end dispatchFile

  private def parseTethyslFile(
      tethyslSource: TethysLSource,
      originalSource: Option[TethysLSource] = None
  ): Unit =
    val cr = compile(tethyslSource)
    passResults.put(
      tethyslSource.filename,
      PassResult(
        tethyslSource,
        cr,
        originalSource = originalSource orElse Some(tethyslSource)
      )
    )
  end parseTethyslFile

  private def parseXmlFile(xmlSource: TethysLSource): Unit =
    println(s"parsing XML file ${xmlSource.filename}")
    val xml2tethysl = new org.pritador.tethysl.core.xml.simple.Xml2TethysL(tethysl)
    xml2tethysl(xmlSource.text) match
      // No pass result is recorded, so this file gets no page and is not counted in the totals.
      case Left(error) =>
        cutil.cliError(s"Error parsing XML file: $error")
      case Right(tethyslText) =>
        val tethyslFilename =
          cutil.replaceExtension(xmlSource.filename, ".tethysl")
        val tethyslSource =
          TethysLSource(text = tethyslText, filename = tethyslFilename)
        parseTethyslFile(tethyslSource, originalSource = Some(xmlSource))

  // ------------------------------
  // Document generation: Preamble
  // ------------------------------

  /** Generate the markdown that explains the <missionElem>
    */
  private def doMissionElem(inputFilename: String, includeInserters: Boolean)(
      implicit passResult: PassResult,
      prs: ParseResultSuccessBase
  ): String =
    // The label comes from me.what, capitalized, so the ID and Path lines use the element kind's
    // own name.
    val me: ast.MissionElem = prs.topLevel.missionElem
    val what: String = me.what.capitalize // make it "Mission"
    val whatId = s"**$what ID**: `${me.id}`"
    val whatPath =
      s"**$what Path**: `${cutil.removeExtension(inputFilename)}`"
    // Blank components are dropped so that disabled or empty sections add no extra blank lines.
    // Arguments and Output are never dropped, because doDefineArgs always returns a heading.
    val components = Seq(
      doDescription(me.description),
      if includeInserters then doIncludeInserters(inputFilename) else "",
      doDefineArgs("Arguments", me.defineArgs),
      doDefineArgs("Output", me.defineOutput),
      doInserts,
      doInvokedBehaviors(inputFilename)
    )
      .filter(_.trim.nonEmpty)

    s"""$whatId\n\n$whatPath\n\n${components.mkString("\n\n")}"""
  end doMissionElem

  private def doDescription(
      descriptionOpt: Option[ast.Terminal],
      noDescriptionMsg: String = "(_No description_)"
  ): String =
    val res = descriptionOpt
      .map(d => cutil.unquoteTriple(d.lexeme))
      .map(cutil.formatFreeContents)
      .getOrElse("")
    // An empty formatted description also gets the message. Callers passing "" get an empty string
    // that later filters drop.
    if res.nonEmpty then res else noDescriptionMsg
  end doDescription

  private def doIncludeInserters(inputFilename: String): String =
    val noExtInsertee = cutil.removeExtension(inputFilename)
    insertedBy.get(noExtInsertee) match
      case Some(inserters) =>
        // Each inserter links back through linkToOtherMission using its extension-free path.
        s"""**Inserted by**:\n\n${
            inserters.sorted
              .map(inserter => s"- ${linkToOtherMission(inserter, inputFilename)}")
              .mkString("\n")
          }"""
      case None =>
        ""
  end doIncludeInserters

  private def doDefineArgs(
      what: String,
      defineArgs: Option[ast.DefineArgs]
  )(implicit passResult: PassResult, prs: ParseResultSuccessBase): String =

    def doArgs(args: Seq[ast.DefineArgType]): String =

      def pDefineArgType(dat: ast.DefineArgType): String =
        val expression: String =
          dat.expression
            .getRegion(passResult.tethyslSource.text)
            .getOrElse("??")
        val header = s"### ${dat.id}\n\n```tethysl\n${dat.id} = $expression\n```"
        val description = doDescription(dat.description, noDescriptionMsg = "")
        s"$header\n\n$description"
      end pDefineArgType

      args.map(pDefineArgType).mkString("\n\n")
    end doArgs

    val body = defineArgs
      .map((da: ast.DefineArgs) => doArgs(da.args))
      .getOrElse("_None defined_")
    s"""## $what\n\n$body"""
  end doDefineArgs

  /** Generate the markdown listing the inserts of the mission.
    */
  private def doInserts(implicit
      passResult: PassResult,
      prs: ParseResultSuccessBase
  ): String =
    val inserts = prs.topLevel.insertTypes
      .map(insert => doInsertType(insert))
      .filter(_.trim.nonEmpty)
      .mkString("\n\n")

    if inserts.nonEmpty then s"""## Inserts\n\n$inserts"""
    else ""
  end doInserts

  private def linkToOtherMission(filename: String, fromFilename: String): String =
    // As in linkToBehavior, the depth comes from the page holding the link, plus one level for its
    // last path segment. For example, a page "sub/m" links to "top" as "../../top".
    val levelsUp = 1 + fromFilename.count(_ == '/')
    val toMissions = "../" * levelsUp
    s"[`$filename`]($toMissions$filename)"
  end linkToOtherMission

  private def doInsertType(
      // insert.gfile: The name of the file to insert, in quotes and with extension.
      insert: ast.InsertType
  )(implicit passResult: PassResult, prs: ParseResultSuccessBase): String =
    // @unchecked suppresses the refutable-pattern warning on this destructuring.
    val ast.InsertType(_, gfile, _, blockOpt) = insert: @unchecked
    val unquoted = cutil.unquote(gfile.lexeme)
    val withLink = linkToOtherMission(unquoted, passResult.tethyslSource.filename)
    List(
      s"""### $withLink""",
      blockOpt
        .map: block =>
          Seq(
            doDescription(block.description, noDescriptionMsg = ""),
            block.insertStatements
              .map(doInsertStatement)
              .mkString("\n")
          ).mkString("\n\n")
        .getOrElse("")
    ).filter(_.trim.nonEmpty)
      .mkString("\n\n")
  end doInsertType

  private def doInsertStatement(statement: ast.InsertStatement)(implicit
      passResult: PassResult
  ): String =
    // A statement whose region cannot be found is omitted rather than rendered as an empty code
    // block.
    statement.getRegion(passResult.tethyslSource.text) match
      case Some(region) => s"```tethysl\n$region\n```"
      case None         => ""
  end doInsertStatement

  private def doInvokedBehaviors(inputFilename: String)(implicit
      passResult: PassResult,
      prs: ParseResultSuccessBase
  ): String =
    // Sorting gives a stable order across runs.
    val behaviors = prs.topLevel.invokedBehaviorIds.toList.sorted
      .map(behaviorId => doInvokedBehavior(inputFilename, behaviorId))
      .filter(_.trim.nonEmpty)
      .mkString("\n\n")
    if behaviors.nonEmpty then s"""## Invoked Behaviors\n\n$behaviors"""
    else ""
  end doInvokedBehaviors

  /** Generate Markdown for an invoked behavior.
    *
    * @param inputFilename
    *   relative path of input file, with extension
    */
  private def doInvokedBehavior(inputFilename: String, behaviorId: String): String =
    val withLink = linkToBehavior(inputFilename, behaviorId)
    List(
      s"""### $withLink"""
    ).filter(_.trim.nonEmpty)
      .mkString("\n\n")
  end doInvokedBehavior

  private def linkToBehavior(inputFilename: String, behaviorId: String): String =
    // Two levels are added because the behaviors directory is a sibling of the missions directory.
    // For example, "a/m.xml" gives "../../../behaviors/", and behavior "Mod:Beh" then links to
    // "../../../behaviors/Mod/Beh".
    val levelsUp = 2 + inputFilename.count(_ == '/')
    val toBehaviors = "../" * levelsUp + "behaviors/"
    val behaviorWithSlash =
      behaviorId.replace(':', '/') // Convert colons to slashes
    s"[`$behaviorId`]($toBehaviors$behaviorWithSlash)"
  end linkToBehavior

  // ---------------------------
  // Behavior page generation
  // ---------------------------

  def generateBehaviorPages(): Unit =
    val behaviors = tethysl.tethysDefs.getBehaviors
    // Sorted keys make pages and log lines come out in the same order every run.
    behaviors.keys.toList.sorted.foreach { (behaviorId: String) =>
      println(s"generating behavior page for ${cutil.green(behaviorId)}")
      val behaviorDefs: Seq[SymbolAndUnitInfo] = behaviors(behaviorId)
      generatedBehaviorPage(behaviorId, behaviorDefs)
    }

  private def generatedBehaviorPage(
      behaviorId: String,
      // Symbols and units defined within this behavior
      symbols: Seq[SymbolAndUnitInfo]
  ): Unit =
    scribe.trace(s"generatedBehaviorPage: behaviorId=`$behaviorId`")

    // Determine the directory and make sure it exists.
    val parts =
      // With a trailing colon, the last part is empty, so the page is named after an empty
      // behavior name. With no colon at all, moduleParts is empty, moduleName is "" and the page
      // lands directly in destBehaviorsDir.
      behaviorId.split(":", Integer.MAX_VALUE) // include trailing empty string
    val moduleParts = parts.take(parts.length - 1)
    val moduleName = moduleParts.mkString(":")
    val behaviorName = parts.last
    val relDirPath = moduleParts.mkString("/")
    val destDirFile = new java.io.File(destBehaviorsDir, relDirPath)
    // The second isDirectory check covers both the case where mkdirs fails and the case where the
    // path exists as a regular file.
    if !destDirFile.isDirectory() then destDirFile.mkdirs()
    if !destDirFile.isDirectory() then
      println(s"${cutil.red("error:")} could not create directory: $destDirFile")
    else
      val markdown =
        getBehaviorMarkdown(behaviorId, moduleName, behaviorName, symbols)

      // Save to <destDir>/<relDirPath>/<behaviorName>.md
      val markdownName = cutil.addExtension(behaviorName, ".md")
      // The output path is destBehaviorsDir, then the module parts as directories, then the
      // behavior name plus ".md".
      val outFile = new File(destDirFile, markdownName)
      scribe.trace(s"saving behavior markdown to $outFile")
      saveMarkdownPage(markdown, outFile)
    end if
  end generatedBehaviorPage

  /** Generate the actual Markdown contents
    *
    * @param behaviorId
    *   behavior identifier
    * @param moduleName
    *   module name
    * @param behaviorName
    *   behavior name within module
    * @param behaviorDefs
    *   Symbols and units defined within this behavior
    * @return
    *   the Markdown for the behavior page
    */
  private def getBehaviorMarkdown(
      behaviorId: String,
      moduleName: String,
      behaviorName: String,
      behaviorDefs: Seq[SymbolAndUnitInfo]
  ): String =
    val behavior = ResolvedBehavior(behaviorId, behaviorDefs)
    // Sorting before the partition leaves both the settings and output lists in name order.
    val elementUris = behavior.elementUris.sortBy(_.name)
    val (outputElements, otherElements) =
      // Only elements whose type is exactly "OutputURI" go under Output Settings. Every other type
      // is listed as a setting.
      elementUris.partition(_.elementType == "OutputURI")
    def elementMarkdown(eu: ElementURI): String =
      val description = eu.description
        .map(cutil.formatFreeContents)
        .map(d => s"""\n```\n$d\n```""")
        .getOrElse("")
      val pieces = List(
        s"- Unit: `${eu.unitId}`",
        s"- Type: `${eu.elementType}`",
        description
      ).mkString("\n")
      s"""### ${eu.name}
         |
         |$pieces
         |""".stripMargin
    end elementMarkdown
    def elementsMarkdown(eus: Seq[ElementURI]): String =
      if eus.nonEmpty then
        // A horizontal rule separates consecutive elements. An empty list shows "(_None_)" instead
        // of leaving the section empty.
        eus.map(elementMarkdown).mkString("\n\n---\n\n")
      else "(_None_)"

    // Construct the overall page
    s"""# $behaviorName
       |
       |Behavior in module: `$moduleName`
       |
       |## Settings
       |
       |${elementsMarkdown(otherElements)}
       |
       |## Output Settings
       |
       |${elementsMarkdown(outputElements)}
       |
       |""".stripMargin
  end getBehaviorMarkdown

  // --------------------------------------
  // Generate universals documentation page
  // --------------------------------------
  def generateUniversalsPage(): Unit =
    saveMarkdownPage(getUniversalsMarkdown, new File(destOtherDefsDir, "Universals.md"))

  private def getUniversalsMarkdown: String =

    def universalMarkdown(universal: String): String =
      s"""### ${universal}
         |
         |- ID: `Universal:${universal}`
         |""".stripMargin

    // Sorted, so the page lists universals in name order regardless of how universalMan stores
    // them.
    val universals: Seq[String] = tethysl.baseInfo.universalMan.universalNames.sorted
    println(s"generating ${cutil.green("Universal")} page (${universals.length} entries)")

    s"""# Universals
       |
       |${universals.map(universalMarkdown).mkString("\n")}
       |
       |""".stripMargin
  end getUniversalsMarkdown

  // -----------------------------------
  // Generate units documentation page
  // -----------------------------------
  def generateUnitsPage(): Unit =
    saveMarkdownPage(getUnitsMarkdown, new File(destOtherDefsDir, "Units.md"))

  private def getUnitsMarkdown: String =

    def unitMarkdown(ui: units.UnitInfo, byBaseUnit: Map[String, Seq[units.UnitInfo]]): String =
      // Units that no other unit names as its base get no "Derived" line.
      val derivedMarkdown = byBaseUnit.get(ui.name).map: derived =>
        val items = derived.map(u => s"    - [`${u.name}`](#${u.name})").mkString("\n")
        s"""- Derived:
            |${items}
            |""".stripMargin
      val pieces = List(
        Some(s"- ID: `${ui.name}`"),
        ui.abbreviation.map(a => s"- Abbreviation: `$a`"),
        ui.baseUnit.map(ut => s"- Base Unit: [`${ut}`](#${ut})"),
        derivedMarkdown
      ).flatten.mkString("\n")
      s"""### ${ui.name}
          |
          |${pieces}
          |""".stripMargin
    end unitMarkdown

    def abbreviationsMarkdown: String =
      val allUnits = tethysl.baseInfo.unitMan.units
      // Units without an abbreviation are grouped together and rendered as "(no abbrev)".
      val grouped = allUnits.groupBy(_.abbreviation.getOrElse(""))
      val sortedByAbbrev: immutable.ListMap[String, Seq[units.UnitInfo]] =
        // ListMap keeps the case-insensitive sort order, which the map returned by groupBy does
        // not.
        immutable.ListMap(grouped.toSeq.sortBy(_._1.toLowerCase()): _*)
      val abbrevs = sortedByAbbrev.flatMap: (abbrev, unitsOfAbbrev) =>
        val abbrevStr = if abbrev.nonEmpty then abbrev else "(no abbrev)"
        unitsOfAbbrev.map: u =>
          // [spellcheck:off]
          s" `${abbrevStr}` | [`${u.name}`](#${u.name})"
          // [spellcheck:on]
      .mkString("\n")
      // [spellcheck:off]
      s""" Abbreviation | Name |
         | ------------ | ---- |
         |${abbrevs}
         |
      """.stripMargin
    // [spellcheck:on]
    end abbreviationsMarkdown

    val sortedUnits = tethysl.baseInfo.unitMan.units.sortBy(_.name)
    // Each derived list keeps the name order of sortedUnits. Calling get is safe because of the
    // filter above.
    val byBaseUnit = sortedUnits
      .filter(_.baseUnit.isDefined)
      .groupBy(_.baseUnit.get)
    println(s"generating ${cutil.green("Units")} page (${sortedUnits.length} entries)")

    s"""
       |- [Units](#units)
       |- [Abbreviations](#abbreviations)
       |
       |---
       |
       |## Units
       |
       |${sortedUnits.map(ui => unitMarkdown(ui, byBaseUnit)).mkString("\n")}
       |
       |## Abbreviations
       |
       |${abbreviationsMarkdown}
       |
       |""".stripMargin
  end getUnitsMarkdown

  // -----------------------------------
  // Save to file
  // -----------------------------------

  private def saveMarkdownPage(
      markdown: String,
      outFile: File,
      originalSource: Option[TethysLSource] = None
  ): Unit =

    // The mkdirs result is ignored. If the directory still does not exist, the failure surfaces
    // when writing the file.
    if !outFile.getParentFile.isDirectory then
      val _ = outFile.getParentFile.mkdirs()

    val from: String = originalSource.map(s => s" from: ${s.filename}").getOrElse("")
    val generatedBy = s"""<div class="generatedBy">
 Page auto-generated$from
</div>"""
    // The banner and a horizontal rule always come before the page body.
    val result = List(generatedBy, "\n---\n", markdown).mkString("\n")

    // Save to file
    cutil.stringToFile(result, outFile)
  end saveMarkdownPage

end MarkdownGenerator

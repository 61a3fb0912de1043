/*
 * Command-line tool that reads the `info` and `compile` subcommands with Scallop, builds a
 * TethysLCore from an lrauv-application directory, and either prints reference data or compiles
 * one TethysL source file. TxMain.main builds TxOpts unverified, attaches both subcommands,
 * verifies, sets the log level and then calls dispatch. Both subcommands take the lrauv directory
 * from `--lrauv`, else from LRAUV_APP_DIR, and exit with status 1 when neither exists. `info`
 * prints each view whose flag was given, in a fixed order, while `compile` picks a missions
 * directory, compiles, and writes or deletes a `.tx` file named after the source.
 */
package org.pritador.tethysl.tethysl2xml

import fansi.Color.{DarkGray, Green, LightGreen, Red, Yellow}
import org.pritador.tethysl.core.*
import org.pritador.tethysl.core.cutil.{cliError, loadTethysL, printGreen}
import org.pritador.tethysl.core.dsl.{QID, TethysDef, TethysLSource}
import org.pritador.tethysl.core.info.BaseInfo
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.rogach.scallop.*
import scribe as log

import java.io.File
import scala.collection.immutable.ListMap

/**
 * Base for subcommands that need the lrauv-application directory, so TxMain.getLrauvDir and
 * getTethysLCore can accept either subcommand.
 */
abstract class SubCmdCommon(commandNameAndAliases: String*) extends cutil.cmdLine.SubCmd(commandNameAndAliases: _*) {

  /**
   * Has no default; when it is absent getLrauvDir falls back to the LRAUV_APP_DIR environment
   * variable.
   */
  val lrauvDir = opt[String](
    "lrauv",
    descr = "lrauv-application directory",
    argName = "dir",
    noshort = true
  )
}

/**
 * Adds the missions directory option; of the two subcommands here only `compile` extends it.
 */
abstract class SubCmdWithMissionDir(commandNameAndAliases: String*) extends SubCmdCommon(commandNameAndAliases: _*) {

  /**
   * When absent, doCompile guesses the directory from the source path and otherwise uses
   * `<lrauv>/Missions`.
   */
  val missionsDir = opt[String](
    "mission-dir",
    descr = "Mission base directory",
    noshort = true
  )
}

/**
 * With doVerify false the caller can add subcommands before calling verify() itself, as
 * TxMain.main does; with the default true, verify() runs as the last step of construction.
 */
class TxOpts(
  arguments: Seq[String],
  version: String = org.pritador.tethysl.BuildInfo.version,
  val program: String = "tethysl2xml",
  brief: String = "TethysL to XML translation",
  doVerify: Boolean = true
)
  extends cutil.cmdLine.OptConf(arguments, version, program, brief) {

  /**
   * The level string is handed unchanged to cutil.setLogger by TxMain.setLogger.
   */
  val log = opt[String](
    "log",
    argName = "level",
    descr = "Minimum logging level (default, info)",
    default = Some("info"),
    noshort = true
  )

  // ------------
  // Subcommands
  // ------------

  object info extends SubCmdCommon("info") {
    descr("Show base information extracted from lrauv-application files")

    // Info about modules
    val showModules = opt[Boolean](
      "modules",
      descr = "Show all modules",
      noshort = true
    )
    val showModule = opt[String](
      "module",
      descr = "Show a particular module",
      noshort = true
    )
    val showNamespaces = opt[Boolean](
      "namespaces",
      descr = "Show all namespaces",
      hidden = true,
      noshort = true
    )

    // Info about ComponentDefs
    val showBehaviorDefs = opt[Boolean](
      "behaviordefs",
      descr = "Show the ID of all behavior definitions",
      noshort = true
    )
    val showBehaviorDef = opt[String](
      "behaviordef",
      descr = "Show a particular behavior definition by its ID",
      argName = "id",
      noshort = true
    )
    val showSensorDefs = opt[Boolean](
      "sensordefs",
      descr = "Show the ID of all sensor definitions",
      noshort = true
    )
    val showSensorDef = opt[String](
      "sensordef",
      descr = "Show a particular sensor definition its ID",
      argName = "id",
      noshort = true
    )

    // Info about TethysDefs
    val showTethysDefs = opt[Boolean](
      "tethysdefs",
      descr = "Show TethysDefs",
      noshort = true
    )
    val showElementURI = opt[String](
      "elementuri",
      descr = "Show a particular ElementURI by its ID",
      argName = "id",
      noshort = true
    )

    // Behavior info
    val showBehaviors = opt[Boolean](
      "behaviors",
      descr = "Show all behavior IDs",
      noshort = true
    )
    val showBehavior = opt[String](
      "behavior",
      descr = "Show a particular behavior by its ID",
      argName = "id",
      noshort = true
    )

    // Unit info
    val showUniversals = opt[Boolean](
      "universals",
      descr = "Show all universals",
      noshort = true
    )
    val showUnits = opt[Boolean](
      "units",
      descr = "Show all units",
      noshort = true
    )
    val showAbbreviations = opt[Boolean](
      "abbreviations",
      descr = "Show all units grouped and sorted by abbreviation",
      noshort = true
    )

    // Scallop rejects a bare `info` that has none of these flags; the hidden `--namespaces` flag
    // also satisfies the requirement.
    requireAtLeastOne(
      showModules,
      showModule,
      showNamespaces,
      showBehaviors,
      showBehavior,
      showBehaviorDefs,
      showBehaviorDef,
      showSensorDefs,
      showSensorDef,
      showTethysDefs,
      showElementURI,
      showUniversals,
      showUnits,
      showAbbreviations
    )
  }

  object compile extends SubCmdWithMissionDir("compile") {
    descr("Compile a .tethysl source file")

    val showAst = opt[Boolean](
      "ast",
      descr = "Show parsed AST",
      noshort = true
    )

    /**
     * The path given here names the input, the `.tx` output and the text searched when the
     * missions directory is guessed.
     */
    val file = trailArg[String](
      "file",
      descr = "The file to be compiled",
      required = true
    )
  }

  // Reached during construction, so with doVerify true the arguments are parsed before any later
  // addSubcommand call could take effect.
  if (doVerify) verify()
} // TxOpts

/**
 * main calls setLogger and then dispatch; every other method is reached through dispatch.
 */
class TxMain(opts: TxOpts) {

  protected def getLrauvDir(sc: SubCmdCommon): Option[String] = {
    // The command-line value wins: with `--lrauv /a` and LRAUV_APP_DIR=/b the result is
    // Some("/a").
    sc.lrauvDir.toOption.orElse(sys.env.get("LRAUV_APP_DIR"))
  }

  protected def getTethysLCore(sc: SubCmdCommon): TethysLCore = {
    // The fallback block prints an error and ends the process, so it yields no value; sys.exit has
    // type Nothing, which lets the block type as String.
    val lrauvDir: String = getLrauvDir(sc).getOrElse {
      cliError(
        s"No --lrauv option given and no env var LRAUV_APP_DIR defined. Try ${opts.program} --help"
      )
      sys.exit(1)
    }
    val baseResources: BaseResources = getBaseResources(lrauvDir)
    TethysLCore.prepare(baseResources).create()
  }

  /**
   * Overridable hook; the default reads the base resources from the given directory.
   */
  protected def getBaseResources(lrauvDir: String): BaseResources = BaseResourcesDir(lrauvDir)

  def setLogger(): Unit = {
    cutil.setLogger(opts.log())
    log.debug("sourceLocation: " + cutil.getCodeSourceLocation)
  }

  /**
   * Scallop reports the chosen subcommand under a broader type; only Subcommand instances are
   * kept, so dispatch can compare them with the option objects.
   */
  protected def getSubcommand: Option[Subcommand] = opts.subcommand.flatMap {
    case sc: Subcommand => Some(sc)
    case _            => None
  }

  /**
   * Returns true after running `compile` or `info` and false for any other subcommand; with no
   * subcommand it prints an error and exits with status 1 rather than returning.
   */
  def dispatch(): Boolean = {

    getSubcommand
      .map { subcommand =>
        if (opts.compile == subcommand) {
          doCompile()
          true
        }
        else if (opts.info == subcommand) {
          doInfo()
          true
        }
        else false
      }
      .getOrElse {
        cliError("missing subcommand.  Try --help")
        sys.exit(1)
      }
  }

  protected def doInfo(): Unit = {

    // Five-line block for one ElementURI; a missing description prints as "?".
    def elementUriStr(e: ElementURI): String = {
      s"""  ID:          ${Green(e.id)}
         |  Name:        ${Green(e.name)}
         |  elementType: ${e.elementType}
         |  unitId:      ${e.unitId}
         |  description: ${e.description.getOrElse("?")}""".stripMargin
    }

    val tethysl            = getTethysLCore(opts.info)
    val baseInfo: BaseInfo = tethysl.baseInfo

    // Namespace keys are sorted, keys containing "deprecated" and namespaces without elements are
    // dropped, and the total counts only what was printed.
    if (opts.info.showModules()) {

      val allNamespaces = baseInfo.elementUriMan.allNamespaces
      val moduleNames   = baseInfo.elementUriMan.allNamespaces.keys.toList.sorted
      println("\nModules:")
      val filtered =
        moduleNames.filterNot(_.contains("deprecated")).filter(allNamespaces(_).nonEmpty)
      filtered.foreach { m =>
        val name        = if (m.nonEmpty) m else "(empty)"
        val numElements = allNamespaces(m).size
        println(s"  ${Green(name)}  ($numElements)")
      }
      println(s"total modules: ${filtered.size}")
    }

    opts.info.showModule.foreach { givenModuleName =>
      // Trailing slashes collapse to exactly one so the lookup matches the stored keys: "nav",
      // "nav/" and "nav//" all become "nav/".
      val moduleName: String = s"${givenModuleName.replaceFirst("/+$", "")}/"

      val allNamespaces = baseInfo.elementUriMan.allNamespaces
      allNamespaces.get(moduleName) match {
        case Some(module) =>
          val name       = if (moduleName.nonEmpty) moduleName else "(empty)"
          val nameString = s"Module: ${Green(name)}"
          // One chunk per sorted element key, each listing its indented ElementURIs separated by
          // blank lines; the module header is prepended as the first chunk.
          val elementsString = for (k <- module.keys.toList.sorted) yield {
            s"  ${Green(k)}:\n" +
            module(k)
              .map(e => elementUriStr(e))
              .map(cutil.indent(_))
              .mkString("\n\n")
          }
          val byKeyChunks = nameString :: elementsString
          println(byKeyChunks.mkString("\n\n"))

        case _ =>
          println(s"No module by name: `${givenModuleName}`")
      }
    }

    if (opts.info.showNamespaces()) {
      val allNamespaces = baseInfo.elementUriMan.allNamespaces
      // Unlimited height keeps pprint from truncating the long namespace map.
      pprint.pprintln(allNamespaces, height = Int.MaxValue)
    }

    if (opts.info.showBehaviors()) {
      val behaviorIds: Seq[String] = tethysl.tethysDefs.getBehaviorIds.sorted
      println("\nBehaviors:")
      behaviorIds.foreach(b => println(s"  ${Green(b)}"))
      println(s"total behaviors: ${behaviorIds.size}")
    }

    opts.info.showBehavior.foreach { behaviorId =>
      // An unknown ID prints a message instead of failing, as with the other single-item lookups.
      tethysl.tethysDefs.getResolvedBehavior(behaviorId) match {
        case Some(resolvedBehavior) =>
          println(s"Behavior: ${Green(behaviorId)}")
          println("ElementUris:")
          println(
            resolvedBehavior.elementUris
              .map(e => elementUriStr(e))
              .mkString("\n\n")
          )
          println(s"total ElementUris: ${resolvedBehavior.elementUris.size}")

        case _ =>
          println(s"No such behavior by ID: `${behaviorId}`")
      }
    }

    if (opts.info.showBehaviorDefs()) {
      val cids = tethysl.baseInfo.componentMan.getBehaviorDefIds
      cids.foreach(cid => println(s"  ${Green(cid.toString).render}"))
      println(s"total behavior definitions: ${cids.size}")
    }

    opts.info.showBehaviorDef.foreach { givenId =>
      // The ID is checked with CID.ok before CID.fromString is called, so malformed input only
      // prints a message.
      if (info.CID.ok(givenId)) {
        val cid = info.CID.fromString(givenId)
        tethysl.baseInfo.componentMan.getBehaviorDef(cid) match {
          case Some(componentDef) =>
            pprint.pprintln(componentDef)
            println(s"ElementURIs: ${componentDef.elementURIs.size}")

          case _ =>
            println(s"No behavior definition by ID: `${givenId}`")
        }
      }
      else {
        println(s"Invalid ID for behavior definition: `${givenId}`")
      }
    }

    if (opts.info.showSensorDefs()) {
      val cids = tethysl.baseInfo.componentMan.getSensorDefIds
      cids.foreach(cid => println(s"  ${Green(cid.toString).render}"))
      println(s"total sensor definitions: ${cids.size}")
    }

    opts.info.showSensorDef.foreach { givenId =>
      // Same validate-then-look-up sequence as for behavior definitions, against the sensor
      // definitions.
      if (info.CID.ok(givenId)) {
        val cid = info.CID.fromString(givenId)
        tethysl.baseInfo.componentMan.getSensorDef(cid) match {
          case Some(componentDef) =>
            pprint.pprintln(componentDef)
            println(s"ElementURIs: ${componentDef.elementURIs.size}")

          case _ =>
            println(s"No sensor definition by ID: `${givenId}`")
        }
      }
      else {
        println(s"Invalid ID for sensor definition: `${givenId}`")
      }
    }

    // Behavior-type definitions are shown in LightGreen with a "(behavior)" tag; the unitType and
    // baseUnit lines appear only when defined, because flatten drops the Nones.
    def tethysDef2String(td: TethysDef): String = {
      val qidStr = if (td.isBehaviorType) {
        s"${LightGreen(td.qid.toString)}  (behavior)"
      }
      else {
        Green(td.qid.toString)
      }
      List(Some(s"  $qidStr"), td.unitType.map(u => s"    unitType: $u"), td.baseUnit.map(u => s"    baseUnit: $u")).flatten.mkString("\n")
    }

    if (opts.info.showTethysDefs()) {
      val tethysDefs = tethysl.tethysDefs.getAllTethysDefs.sortBy(_.qid.toString)
      // Counts behavior-type definitions while printing, for the summary line.
      var behaviors  = 0
      tethysDefs.foreach { td =>
        if (td.isBehaviorType) behaviors += 1
        println(tethysDef2String(td))
      }
      println(s"total tethysDefs: ${tethysDefs.size};  behaviors: ${behaviors}")
    }

    opts.info.showElementURI.foreach { givenId =>
      // `[^:]*` stops at the first colon, so "a:b:c" gives prefix "a" and id "b:c"; input with no
      // colon does not match and is reported as invalid.
      val regex = "([^:]*):(.*)".r
      givenId match {
        case regex(prefix, id) =>
          log.warn("prefix=`" + prefix + "` id=`" + id + "`")
          val qid = QID(prefix, id)
          // The TethysDef lookup result is printed as returned, before and independently of the
          // ElementURI lookup.
          pprint.pprintln(tethysl.tethysDefs.getTethysDef(qid))
          tethysl.baseInfo.elementUriMan.getElementURI(qid) match {
            case Some(eu) => pprint.pprintln(eu)
            case _        => println(s"No ElementURI by ID: `${givenId}`")
          }
        case _ =>
          println(s"Invalid ID for TethysDef: `${givenId}`")
      }
    }

    if (opts.info.showUnits()) {
      val units = baseInfo.unitMan.units
      println("\nUnits:")
      units.foreach { unit =>
        println(
          s"""  name:         ${Green(unit.name)}
             |  baseUnit:     ${unit.baseUnit.getOrElse("")}
             |  abbreviation: ${unit.abbreviation.getOrElse("")}
             |        """.stripMargin
        )
      }
      println(s"Total units: ${units.size}")
    }

    // Units are grouped by abbreviation, with units lacking one grouped under "" and shown as "(no
    // abbrev)"; groups are sorted case-insensitively, and any abbreviation shared by more than one
    // unit gets a red asterisk and blank lines around its group.
    if (opts.info.showAbbreviations()) {
      val abbrevColor   = Green
      val duplicateMark = Red("*").render
      val units         = baseInfo.unitMan.units
      val grouped       = units.groupBy(u => u.abbreviation.getOrElse(""))
      val sortedByAbbrev =
        ListMap(grouped.toSeq.sortBy(_._1.toLowerCase()): _*)

      println("\nUnit abbreviations:")
      sortedByAbbrev.foreach { case (abbrev, units) =>
        val mark = if (units.length > 1) {
          println()
          duplicateMark
        }
        else " "
        // Padding to 16 characters aligns the unit names in one column.
        val abbrevStr = abbrevColor((if (abbrev.nonEmpty) abbrev else "(no abbrev)").padTo(16, ' '))
        units.foreach { u => println(s"  ${mark} ${abbrevStr} - ${u.name}") }
        if (units.length > 1) println()
      }
    }

    if (opts.info.showUniversals()) {
      val universals = tethysl.baseInfo.universalMan.universalNames
      println("\nUniversals:")
      universals.foreach(u => println(s"  ${Green(u)}"))
      println(s"Total universals: ${universals.size}")
    }

  } // doInfo

  /**
   * Matching is case-insensitive and the greedy first group picks the last "missions" path
   * segment: "/home/u/Missions/sci/a.tl" gives "/home/u/Missions", keeping the segment's original
   * case. The absolute path is used, so relative filenames work too.
   */
  private def guessMissionsDirFromFilename(filename: String): Option[String] = {
    val missionAbsPath = new File(filename).getAbsolutePath
    val onAbsPathRegex = "(?i)(.*)/(missions)/(.*)".r

    missionAbsPath match {
      case onAbsPathRegex(pre, missions, _) =>
        val missionDir = s"${pre}/$missions"
        val note       = s"(Assuming mission directory ${missionDir} based on the given mission filename)"
        println(DarkGray(note))
        Some(missionDir)
      case _ =>
        None
    }
  }

  protected def doCompile(): Unit = {

    val tethysl = getTethysLCore(opts.compile)

    val lrauvDir    = tethysl.baseResources.lrauvDir
    val filename    = opts.compile.file()
    // Precedence is the `--mission-dir` option, then the guess from the source path, then
    // `<lrauv>/Missions`.
    val missionsDir = opts.compile.missionsDir.toOption.getOrElse {
      guessMissionsDirFromFilename(filename).getOrElse {
        s"${lrauvDir}/Missions"
      }
    }

    // The missions instance is created with the chosen directory before the source is loaded and
    // compiled.
    Missions.createInstance(missionsDir)

    val tethyslSourceOpt = loadTethysL(filename)

    tethyslSourceOpt match {

      case Some(tethyslSource0) =>
        // The compiler gets the source with its filename adjusted against the missions directory,
        // both made absolute, as the guessed directory is. The .tx, written on success and removed
        // on failure, is named from the filename as given.
        val tethyslSource = adjustFilename(tethyslSource0.copy(filename = new File(filename).getAbsolutePath),
          Some(new File(missionsDir).getAbsolutePath))
        val result        = tethysl.compile(tethyslSource)

        // Full success writes the `.tx`; a parse-only success is just printed; failure deletes any
        // existing `.tx` and prints the rendered failure.
        result match {
          case crs: CompileResultSuccess =>
            completeWithSuccess(filename, crs)

          case prs: ParseResultSuccess =>
            println(s"TODO: prs=${prs}")

          case crf: CompileResultFailure =>
            completeWithFailure(filename, crf)
        }

      // loadTethysL returned no source, which is reported as a missing file.
      case _ =>
        println(Red(s"$filename: file not found").render)
    }
  } // doCompile

  /**
   * Overridable hook; the default delegates to cutil.adjustTethysLSourceFilename with the missions
   * directory.
   */
  protected def adjustFilename(tethyslSource: TethysLSource, missionsDirOpt: Option[String]): TethysLSource = {
    cutil.adjustTethysLSourceFilename(tethyslSource, missionsDirOpt)
  }

  private def completeWithSuccess(filename: String, crs: CompileResultSuccess): Unit = {

    // The AST is printed before the `.tx` is written, and only with `--ast`.
    if (opts.compile.showAst()) pprint.pprintln(crs.topLevel)

    val xmlFile = saveCompiledXml(filename, crs.xml)
    printGreen(s" √ $xmlFile")
  }

  private def completeWithFailure(filename: String, crf: CompileResultFailure): Unit = {

    // Deleting the output on failure keeps a `.tx` from an earlier successful compile from
    // remaining beside a source that now fails.
    removeCompiledXml(filename)
    println(crf.renderFailure())
  }

  /**
   * The `.tx` path comes from the filename as given, through cutil.replaceExtension, so a relative
   * source path gives a relative output path.
   */
  private def getCompiledXmlFile(tethysLFilename: String): File = {
    val extension   = ".tx"
    val xmlFilename = cutil.replaceExtension(tethysLFilename, extension)
    new File(xmlFilename)
  }

  private def saveCompiledXml(tethysLFilename: String, xml: String): File = {
    val xmlFile = getCompiledXmlFile(tethysLFilename)
    cutil.stringToFile(xml, xmlFile)
    xmlFile
  }

  private def removeCompiledXml(tethysLFilename: String): Unit = {
    val xmlFile = getCompiledXmlFile(tethysLFilename)
    if (xmlFile.exists) {
      // A failed delete only prints a warning; the compile failure is still printed afterwards.
      if (!xmlFile.delete()) println(s"${Yellow("warning")}: could not remove " + xmlFile)
    }
  }

} // TxMain

object TxMain {

  def main(args: Array[String]): Unit = {
    // Built unverified, so the subcommands join before the arguments are parsed.
    val opts = new TxOpts(args.toIndexedSeq, doVerify = false)
    opts.addSubcommand(opts.compile)
    opts.addSubcommand(opts.info)
    // Parses the arguments now that both subcommands are attached; Scallop option values cannot be
    // read before this.
    opts.verify()
    val txMain = new TxMain(opts)
    // Comes after verify because it reads the parsed log level.
    txMain.setLogger()
    // The Boolean result is discarded; missing-subcommand and missing-directory errors end the
    // process inside dispatch.
    txMain.dispatch()
  }
}

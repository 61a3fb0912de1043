/*
 * Turns TethysL mission files into Markdown pages. Each file is parsed with CompilerSync, and
 * successful results are kept in passResults, keyed by the input filename. A first pass over those
 * results builds insertedBy, which maps each inserted file to the files that insert it. A second
 * pass renders each result as a page listing ID, path, description, arguments, output, inserts and
 * invoked behaviors, and writes it under destMissionDir. Storage and workspace are set as global
 * side effects at construction, and each processing call resets both maps before filling them.
 */
package org.pritador.tethysl

import core.parsing.ast._
import org.pritador.tethysl.core.parsing.ast
import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.{CompileResultFailure, ParseResultSuccess}
import org.pritador.tethysl.shared.utl
import org.pritador.tethysl.shared.storageManager
import org.pritador.tethysl.workspace.{ServerWorkspace, WorkspaceManager}

import java.io.File
import scala.collection.mutable
import fansi.Color

/**
 * Keeps the loaded source next to its parse result because the text of expressions and insert
 * statements is cut from tethyslSource.text by region.
 */
private case class PassResult(tethyslSource: TethysLSource,
                              parseResultSuccess: ParseResultSuccess)

/**
 * This class generates Markdown files for the TethysL files in the mission.xml directory passed in
 * the constructor.
 *
 * @param sourceMissionDir The pritador-bot-missions/missions.xml directory.
 * @param destMissionDir Where to put the generated Markdown files.
 */
class MarkdownGenerator(sourceMissionDir: String, destMissionDir: String) {

  // Runs once at construction, before the workspace is installed and before any compile.
  storageManager.setStorage(storage)

  private val serverWorkspace = ServerWorkspace(sourceMissionDir)
  // Set as the current workspace at construction, so compiles through compilerSync happen with it
  // in place.
  WorkspaceManager.setWorkspace(serverWorkspace)

  private val missionsDirFile = new File(sourceMissionDir)
  private val compilerSync = CompilerSync(true)

  /**
   * Filled only with files that loaded and parsed; files that fail are left out and get no page.
   */
  private val passResults = mutable.HashMap[String, PassResult]()

  // Key is filename that is inserted, value is filenames that inserted into it.
  // Needed to provide cross-links from what's being inserted and what is inserting it.
  private val insertedBy = mutable.HashMap.empty[String, mutable.ArrayBuffer[String]]

  /**
   * Both names lose their extension so the key matches the removeExtension lookup in
   * doIncludeInserters. For example, "c" inserting "a/b.tethysl" gives insertedBy("a/b") = [c]. A
   * file that inserts the same target twice is listed twice. Prepending is harmless because
   * readers sort the list.
   */
  private def addInserter(insertee: String, inserter: String): Unit = {
    val noExtInsertee = utl.removeExtension(insertee)
    val noExtInserter = utl.removeExtension(inserter)
    val inserters = insertedBy.getOrElseUpdate(noExtInsertee, mutable.ArrayBuffer.empty[String])
    inserters.prepend(noExtInserter)
  }

  /**
   * Convert `.tethysl` files at the `files` into Markdown files in the destMissionDir.
   *
   * @param files Each input filename, without the `.tethysl` extension,
   *              which is assumed to be relative to the pritador-boot-missions/mission.xml/ directory.
   */
  def processFiles(files: Seq[String]): Unit = {
    // Both maps are cleared so results from an earlier call do not mix into this run.
    passResults.clear()
    insertedBy.clear()
    files.foreach { inputFilename =>
      for (passResult <- parseFile(inputFilename))
        passResults.put(inputFilename, passResult)
    }
    // Pages get no "Inserted by" section here, because the relation would only cover the files
    // listed.
    processParseResults(false)
  }

  def processAll(): Unit = {
    passResults.clear()
    insertedBy.clear()
    traverse { inputFilename =>
      for (passResult <- parseFile(inputFilename))
        passResults.put(inputFilename, passResult)
    }
    // Whole-directory runs know every inserter, so the "Inserted by" sections are rendered.
    processParseResults(true)
  }

  private def traverse(p: String => Unit): Unit = {
    // Skips any file whose name contains "regression" or "example", ignoring case, so
    // "MyRegressionTest.tethysl" is excluded.
    def selectName(file: File): Boolean = {
      val lc = file.getName.toLowerCase
      !lc.contains("regression") && !lc.contains("example")
    }

    sutl.traverseMissionDir(sourceMissionDir, selectName = selectName)(p)
  }

  private def processParseResults(includeInserters: Boolean): Unit = {
    var numProcessed = 0
    // First pass to determine the inserts relation
    insertedBy.clear()
    for {
      (inputFilename, passResult) <- passResults
      insertType <- passResult.parseResultSuccess.topLevel.insertTypes
    } {
      // The insert target is a quoted string literal in the source; the quotes are stripped before
      // it is recorded.
      val insertee = utl.unquote(insertType.gfile.lexeme)
      addInserter(insertee, inputFilename)
    }

    for ((inputFilename, passResult) <- passResults) {
      val markdown = doMissionElem(inputFilename, includeInserters)(passResult)
      val markdownName = utl.replaceExtension(inputFilename, ".md")
      val outFile = new File(destMissionDir, markdownName)
      val parentDir = outFile.getParentFile
      // If the parent directory cannot be created, the page is skipped and not counted, and the
      // loop goes on with the next file.
      if (!parentDir.exists() && !parentDir.mkdirs())
        println(s"Error: cannot create parent directory: $parentDir")
      else {
        scribe.debug(s"saving markdown to $outFile")
        sutl.stringToFile(markdown, outFile)
        numProcessed = numProcessed + 1
      }
    }
    println(Color.LightYellow(
      s"==> Num files processed and saved: $numProcessed"
    ))
  }

  private def parseFile(inputFilename: String): Option[PassResult] = {
    val tethyslName = utl.addExtension(inputFilename, ".tethysl")
    // The extension is added and the name resolved against the source mission directory; missing
    // files and parse failures are reported on the console and give None.
    val file = sutl.getFile(tethyslName, missionsDirFile)
    sutl.loadTethysL(file) match {
      case Some(tethyslSource) =>
        compilerSync.compile(tethyslSource) match {
          case parseResultSuccess: ParseResultSuccess =>
            Some(PassResult(tethyslSource, parseResultSuccess))
          case failure: CompileResultFailure =>
            println("== " + Color.Yellow(s"File does not parse: $inputFilename: $failure"))
            None
        }
      case None =>
        println(Color.Red(s"$tethyslName: file not found"))
        None
    }
  }

  private def doMissionElem(inputFilename: String, includeInserters: Boolean)(implicit passResult: PassResult): String = {
    val me = passResult.parseResultSuccess.topLevel.missionElem
    val what = me.what.capitalize
    val whatId = s"**$what ID**: `${me.id}`"
    val whatPath = s"**$what Path**: `${utl.removeExtension(inputFilename)}`"

    // The ID, path, description, Arguments and Output sections always produce text. The "Inserted
    // by", Inserts and Invoked Behaviors sections may be empty, and the filter drops them so no
    // stray blank blocks appear.
    val components = Seq(
      doDescription(me.description),
      if (includeInserters) doIncludeInserters(inputFilename) else "",
      doDefineArgs("Arguments", me.defineArgs),
      doDefineArgs("Output", me.defineOutput),
      doInserts(inputFilename),
      doInvokedBehaviors(inputFilename)
    ).filter(_.trim.nonEmpty)

    whatId + "\n\n" + whatPath + "\n\n" + components.mkString("\n\n")
  }

  private def doDescription(descriptionOpt: Option[ast.Terminal], noDescriptionMsg: String = "(_No description_)"): String = {
    val res = descriptionOpt
      .map(d => utl.formatFreeContents(utl.unquoteTriple(d.lexeme)))
      .getOrElse("")
    // Callers pass "" as the fallback to omit a missing description instead of showing the
    // placeholder.
    if (res.nonEmpty) res else noDescriptionMsg
  }

  /**
   * Include Markdown "Inserted By:" section.
   */
  private def doIncludeInserters(inputFilename: String): String = {
    val noExtInsertee = utl.removeExtension(inputFilename)
    insertedBy.get(noExtInsertee) match {
      case Some(inserters) =>
        s"**Inserted by**:\n\n" +
          inserters.sorted.map { inserterName =>
            val withLink = linkToOtherMission(inserterName, inputFilename)
            s"- $withLink"
          }.mkString("\n")
      case None => ""
    }
  }

  private def doDefineArgs(what: String, defineArgs: Option[ast.DefineArgs])(implicit passResult: PassResult): String = {
    def pDefineArgType(dat: DefineArgType): String = {
      // The expression is copied verbatim from the source text; "??" appears when no region is
      // available.
      val expression = dat.expression.getRegion(passResult.tethyslSource.text).getOrElse("??")
      val header = s"### ${dat.id}" + "\n\n" +
        s"```tethysl\n" +
        s"${dat.id} = $expression\n" +
        s"```"
      val description = doDescription(dat.description, "")
      header + "\n\n" + description
    }

    def doArgs(args: Seq[DefineArgType]): String =
      args.map(dat => pDefineArgType(dat)).mkString("\n\n")

    // A missing DefineArgs gives "_None defined_". A present but empty one gives just the section
    // header.
    val body = defineArgs.map(d => doArgs(d.args)).getOrElse("_None defined_")
    s"## $what\n\n" + body
  }

  private def doInserts(inputFilename: String)(implicit passResult: PassResult): String = {
    val inserts = passResult.parseResultSuccess.topLevel.insertTypes
      .map(insert => doInsertType(insert, inputFilename))
      .filter(_.trim.nonEmpty)
      .mkString("\n\n")
    // Don't add header if there are no body elements
    if (inserts.nonEmpty) s"## Inserts\n\n" + inserts else ""
  }

  private def linkToOtherMission(filename: String, fromFilename: String): String = {
    // As in linkToBehavior, one "../" per slash in the page holding the link, plus one. For
    // example, a page "sub/m" links to "top" as "../../top".
    val levelsUp = 1 + fromFilename.count(_ == '/')
    val toMissions = "../" * levelsUp
    s"[`$filename`]($toMissions$filename)"
  }

  private def doInsertType(insert: InsertType, inputFilename: String)(implicit passResult: PassResult): String = {
    // When the insert has no block, only the linked heading is produced.
    val InsertType(_, gfile, gidOpt, blockOpt) = insert
    val unquoted = utl.unquote(gfile.lexeme)
    val withLink = linkToOtherMission(unquoted, inputFilename)

    // The heading links to the inserted name exactly as written, with any extension it carries.
    List(
      s"### $withLink",
      blockOpt.map { block =>
        Seq(
          doDescription(block.description, ""),
          block.insertStatements.map(statement => doInsertStatement(statement)).mkString("\n")
        ).mkString("\n\n")
      }.getOrElse("")
    ).filter(_.trim.nonEmpty)
      .mkString("\n\n")
  }

  private def doInsertStatement(statement: ast.InsertStatement)(implicit passResult: PassResult): String =
    // The statement text is taken verbatim from the source; without a region the statement is
    // omitted.
    statement.getRegion(passResult.tethyslSource.text) match {
      case Some(region) => s"```tethysl\n" + region + "\n" + s"```"
      case None => ""
    }

  private def doInvokedBehaviors(inputFilename: String)(implicit passResult: PassResult): String = {
    // Ids are sorted so the section order is stable between runs.
    val behaviors = passResult.parseResultSuccess.topLevel.invokedBehaviorIds.toList.sorted
      .map(id => doInvokedBehavior(inputFilename, id))
      .filter(_.trim.nonEmpty)
      .mkString("\n\n")
    // Don't add header if there are no invoked behaviors
    if (behaviors.nonEmpty) s"## Invoked Behaviors\n\n" + behaviors else ""
  }

  private def doInvokedBehavior(inputFilename: String, behaviorId: String)(implicit passResult: PassResult): String = {
    val withLink = linkToBehavior(inputFilename, behaviorId)
    List(
      s"### $withLink"
    ).filter(_.trim.nonEmpty)
      .mkString("\n\n")
  }

  private def linkToBehavior(inputFilename: String, behaviorId: String): String = {
    val levelsUp = 2 + inputFilename.count(_ == '/')   // Behaviors are two directories deeper
    val toBehaviors = "../" * levelsUp + "behaviors/"
    // Colons in a behavior id become path segments. For example, page "sub/m" and id "a:b" give
    // levelsUp 3 and the link "../../../behaviors/a/b".
    val behaviorWithSlash = behaviorId.replace(':', '/')
    s"[`$behaviorId`]($toBehaviors$behaviorWithSlash)"
  }
}

/*
 * Reformats TethysL source files from the command line. prettifyFiles installs the server storage
 * and a workspace rooted at the missions directory. It then passes each name through prettifyFile,
 * which resolves and loads the file, doIt, which compiles it, and prettifyAndSave, which
 * regenerates the text with Prettify. Rewritten text is compiled again before it is written, so a
 * file is only overwritten with output that still parses.
 */
package org.pritador.tethysl

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.parsing.ast.TethysLTopLevel
import org.pritador.tethysl.core.{CompileResultFailure, ParseResultSuccess, ParseResultSuccessBase, Prettify}
import org.pritador.tethysl.shared._
import org.pritador.tethysl.workspace._
import fansi.Color.{DarkGray, Green, LightGray, Red, Yellow}
import sutl.{getFile, loadTethysL}
import shared.utl.addExtension

object prettifier:

  def prettifyFiles(missionsDir: String, files: Seq[String], update: Boolean, show: Boolean): Unit =

    // Both globals must be set before any compile, and prettifyFile later casts the workspace back
    // to ServerWorkspace to find the missions directory.
    storageManager.setStorage(storage)
    WorkspaceManager.setWorkspace(ServerWorkspace(missionsDir))
    val compilerSync = CompilerSync(true)

    files.foreach: filename =>
      prettifyFile(compilerSync ,filename, update, show)

  private def prettifyFile(compilerSync: CompilerSync,
                           filename: String,
                           update: Boolean,
                           show: Boolean): Unit =

    // The name gets the .tethysl extension via addExtension, and getFile resolves it under the
    // missions directory unless it starts with a dot or slash.
    val tethyslName = addExtension(filename, ".tethysl")
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    val missionsDir = File(serverWorkspace.missionsDir)
    val file = getFile(tethyslName, missionsDir)

    loadTethysL(file) match
      case Some(tethyslSource) =>
        if tethyslSource.text.trim.startsWith("#!!!") then
          println(Yellow(s"$tethyslName: file skipped as it contains `#!!!`"))
        else
          // Passing the file only when update is set is what enables writing; with None the result
          // is only checked and reported.
          doIt(compilerSync, tethyslSource, if update then Some(file) else None, show)
      case None =>
        println(Red(s"$tethyslName: file not found"))

  private def doIt(compilerSync: CompilerSync,
                   tethyslSource: TethysLSource,
                   outFile: Option[File],
                   show: Boolean): Unit =
    
    println(s"=== ${tethyslSource.filename}:")
    val result = compilerSync.compile(tethyslSource)
    result match
      case ParseResultSuccess(topLevel) =>
        prettifyAndSave(compilerSync, tethyslSource, topLevel, outFile, show)
      case _: CompileResultFailure =>
        println("== " + Yellow("File does not compile"))
  
  def prettifyAndSave(compilerSync: CompilerSync,
                      tethyslSource: TethysLSource,
                      topLevel: TethysLTopLevel,
                      outFile: Option[File],
                      show: Boolean): Unit =
  
    val newSrc = Prettify(tethyslSource, topLevel)

    def clean(s: String) = s.trim

    // Only leading and trailing whitespace is ignored, so any internal difference counts as a
    // reformat.
    val cleanOldSrc = clean(tethyslSource.text)
    val cleanNewSrc = clean(newSrc)

    if cleanOldSrc != cleanNewSrc then
      // The prettified text is compiled again under the original filename, and only a successful
      // parse lets it be saved or shown.
      val result = compilerSync.compile(TethysLSource(newSrc, tethyslSource.filename))
      result match
        case _: ParseResultSuccessBase =>
          outFile match
            case Some(file) =>
              saveFile(file, newSrc)
              println(Green("   file reformatted"))
            case None =>
              println(Yellow("   reformatting OK (file not updated)"))
          doShow(show, newSrc)
        case _: CompileResultFailure =>
          println("== " + Red(
            """ALERT: Reformatted TethysL does not parse.
              |   Please report this bug. Thanks!
                """.stripMargin))
    else
      doShow(show, newSrc)
      println(LightGray("   Already pretty"))


  private def saveFile(file: File, contents: String): Unit =
    Files.write(file.toPath, contents.getBytes(StandardCharsets.UTF_8))

  private def doShow(show: Boolean, newSrc: String): Unit =
    if show then
      val line = Yellow("-" * 79)
      println(s"$line\n${DarkGray(newSrc)}\n$line")
    else ()

  end doShow

/*
 * Command-line compile driver: it installs the global storage and a server workspace rooted at the
 * missions directory, then compiles each named file in order with one shared CompilerSync. Each
 * name gets the .tethysl extension, is resolved against that directory and loaded, and a missing
 * file is reported in red. On success it prints OK, can rewrite the source prettified, and writes
 * XML beside it when an extension is given. On failure it prints a yellow report showing the
 * offending line with a caret marker.
 */
package org.pritador.tethysl
import java.io.File

import fansi.Color
import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.{CompileResult, CompileResultFailure, CompileResultSuccess}
import org.pritador.tethysl.shared.{storageManager, utl}
import org.pritador.tethysl.workspace.{ServerWorkspace, WorkspaceManager}
import org.pritador.tethysl.sutl._

object tethyslc {

    def compileFiles(
            missionsDir: String,
            files: Seq[String],
            prettify: Boolean,
            xmlExtension: Option[String]): Unit = {

        storageManager.setStorage(storage)
        // Must be set before compileFile runs, because compileFile casts the workspace to
        // ServerWorkspace.
        WorkspaceManager.setWorkspace(ServerWorkspace(missionsDir))

        val compilerSync = new CompilerSync(onlySyntax = false,  xmlExtension = xmlExtension)

        files.foreach(compileFile(compilerSync, _, prettify))

    }

    private def compileFile(compilerSync: CompilerSync, filename: String, prettify: Boolean): Unit = {
        val tethyslName = utl.addExtension(filename, ".tethysl")
        val missionsDir = new File(WorkspaceManager
                .getWorkspace
                .asInstanceOf[ServerWorkspace]
                .missionsDir)

        val file = getFile(tethyslName, missionsDir)
        val ts = loadTethysL(file)
        ts match {
            case Some(tethyslSource) =>
                doIt(compilerSync, tethyslSource, prettify)
            case None                =>
                println(Color.Red(s"$tethyslName: file not found"))
        }
    }

    private def doIt(compilerSync: CompilerSync, tethyslSource: TethysLSource, prettify: Boolean): Unit = {

        println(s"=== ${tethyslSource.filename}:")
        val result: CompileResult = compilerSync.compile(tethyslSource)
        result match {
            case s: CompileResultSuccess =>
                println(Color.Green("   OK"))
                if (prettify) {
                    val file = new File(tethyslSource.filename)
                    prettifier.prettifyAndSave(
                        compilerSync,
                        tethyslSource,
                        s.topLevel,
                        Some(file),
                        show = false)
                }
                compilerSync.xmlExtension.foreach(xmlExt => {
                    // Leading dots are stripped and exactly one is added back, so "xml", ".xml"
                    // and "..xml" all become ".xml".
                    val withOneDotExt = "." + xmlExt.replaceFirst("^\\.+", "")
                    val xmlFile = new File(
                        tethyslSource.filename.replaceFirst(".tethysl$", withOneDotExt))
                    stringToFile(s.xml, xmlFile)
                    println(s"   ==> generated xml written out to $xmlFile")
                })

            case failure: CompileResultFailure =>
                val line = failure.position.line
                val col = failure.position.col
                var out = s"${if (failure.isSyntax) "Syntax error" else "Error"}: $line:$col\n"

                // Add a visual cue of where the error occurred
                val lines = tethyslSource.text.split("\n", Integer.MAX_VALUE)
                if (line <= lines.length) {
                    val lineString = lines(line - 1)
                    out = out + s"$lineString\n"
                    if (col <= lineString.length) {
                        // Non-tab characters become underscores and tabs stay, so the caret lines
                        // up under the same column however tabs render; "\tab c" at col 5 gives
                        // "\t___^".
                        val spaces = lineString.substring(0, col - 1).replaceAll("[^\t]", "_")
                        // At least one caret is drawn, even when the lexeme is empty.
                        val correctLength = math.max(1, failure.lexeme.length)
                        val markString = spaces + "^" * correctLength
                        out = out + s"$markString\n"
                    }
                }
                val find = failure.found.trim
                val msg = failure.msg.trim
                val expect = failure.expected.trim
                // Found is left out when it would repeat the message.
                if (find.nonEmpty && msg != find) {
                    out = out + s"Found: $find\n"
                }
                if (expect.nonEmpty) {
                    out = out + s"Expected: $expect\n"
                }
                if (msg.nonEmpty) {
                    out = out + s"$msg\n"
                }
                if (failure.expectedList.nonEmpty) {
                    out = out + "Expecting one of the following:\n"
                    out = out + failure.expectedList.mkString("  ", "\n  ", "")
                }

                println(Color.Yellow(out))
        }

    }

}

/*
 * Reformats TethysL mission sources under the configured missions directory, either one named
 * mission or every one found recursively. Each source is syntax-compiled, and a compiled one is
 * rebuilt by Prettify from its top-level tree. The result is saved only when it differs from the
 * original after whitespace cleanup and still compiles. `main` must install the storage and a
 * ServerWorkspace before any compile, because CompilerSync reads the workspace's missions
 * directory on first use and `doIt` casts it back to save.
 */
package org.pritador.tethysl

import java.io.File
import java.nio.file.Paths
import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.core.{CompileResultFailure, ParseResultSuccess, Prettify}
import org.pritador.tethysl.shared.{storageManager, utl}
import org.pritador.tethysl.workspace.{ServerWorkspace, WorkspaceManager}
import fansi.Color

object makePretty {

    // sbt "runMain org.pritador.tethysl.makePretty --all"  2> /dev/null

    private val compilerSync = CompilerSync(onlySyntax = true)

    private def compile(source: TethysLSource) = compilerSync.compile(source)

    private val missionsDir = new File(cfg.missions)

    def main(args: Array[String]): Unit = {
        if (args.isEmpty) {
            println (
                """Usage:  makePretty [ --all | tethysl-name ]
                |Examples:
                |   makePretty Science/sci2
                |   makePretty --all
                |""".stripMargin)
        }
        else {
            // These three steps must run before the first compile: the lazy missions setup in
            // CompilerSync reads the workspace only once.
            storageManager.setStorage(storage)
            val serverWorkspace = ServerWorkspace(cfg.missions)
            WorkspaceManager.setWorkspace(serverWorkspace)
            utl.printTodosFixmes = false

            if (args(0) == "--all") prettifyAll()
            else println(apply(args(0)))
        }
    }

    /**
     * Returns true only when the file was rewritten. It returns false for a "#!!!" mission, a
     * failed compile, an already pretty file, or a prettified text that no longer compiles.
     */
    def apply(tethyslName: String): Boolean = {
        val src = loadTethysL(tethyslName)
        !src.text.trim.startsWith("#!!!") && doIt(src)  // skip any missions whose text starts with "#!!!"
    }

    private def doIt(tethyslSource: TethysLSource): Boolean = {
        // Trims the text and drops spaces and tabs before each newline, so "a \t\nb" becomes
        // "a\nb". The original it is compared with was also trimmed when loaded.
        def clean(s: String) = s.trim.replaceAll("( |\t)+\n", "\n")

        println("\n" + ("=" * 70))

        println(s"= ${tethyslSource.filename}:")
        val result = compile(tethyslSource)
        result match {
            case _: CompileResultFailure =>
                println(s"== ${Color.Yellow("original does not compile")}")
                false

            case success: ParseResultSuccess =>
                val newSrc = Prettify(tethyslSource, success.topLevel)

                if (clean(newSrc) == tethyslSource.text) {
                    println(s"== ${Color.LightGray("Already pretty")}")
                    false
                }
                else {
                    val newSource = TethysLSource(newSrc, tethyslSource.filename)
                    // The new text is recompiled so that a file is never overwritten with output
                    // that fails to compile.
                    compile(newSource) match {
                        case _: CompileResultFailure =>
                            println(s"== ${Color.Red(
                  """ALERT: Resulting TethysL does not compile!
                  |   The reformatting has been done incorrectly.
                  |   Please report this bug.
                """.stripMargin)}")
                            false

                        case _: ParseResultSuccess =>
                            println(s"== ${Color.Green("prettified compiles OK")}")
                            val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
                            serverWorkspace.doSaveMission(tethyslSource.filename, newSrc)
                            true
                    }
                }
        }
    }

    def prettifyAll(): Unit = {
        var numModified = 0
        traverse() { tethyslName =>
            if (apply(tethyslName)) numModified += 1
        }
        println(Color.LightYellow(s"==> Num files prettified: $numModified"))
    }

    /**
     * Walks depth-first, calling `p` on a directory's ".tethysl" files before recursing into its
     * subdirectories. Names are relative to the missions directory, such as
     * "Science/sci2.tethysl".
     */
    private def traverse(prefix: String = "")(p: String=>Unit): Unit = {
        val dir   = Paths.get(s"$missionsDir/$prefix").toFile
        val files = dir.listFiles.filter(_.getName.endsWith(".tethysl"))
        for (f <- files)
            p(prefix + f.getName)

        val dirs = dir.listFiles.filter(_.isDirectory)
        for (d <- dirs)
            traverse(prefix + d.getName + "/")(p)
    }

    private def loadSource(file: File) = sutl.loadFile(file).trim

    private def loadTethysL(filename: String): TethysLSource = {
        val name = utl.addExtension(filename,".tethysl")
        TethysLSource(loadSource(new File(missionsDir, name)), filename)
    }
}

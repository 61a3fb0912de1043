package org.pritador.tethysl.lsp

import java.io.{File, PrintStream, PrintWriter}
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.pritador.tethysl.lsp.server.TLServer
import scala.util.control.NonFatal
import scribe.file._
import scribe.format.{FormatterInterpolator, className, date, levelColored, line, messages}
import scribe.{Level, Logger}
import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.BuildInfo

object TLServerMain {

    def launchServer(): Unit = {
        preparations()
        setLogger()

        // Runs only after setLogger, so this line goes to the log file and not to stdout.
        scribe.debug(s"sourceLocation: ${cutil.getCodeSourceLocation}")
        val version = BuildInfo.version
        scribe.info(s"TethysL System $version -- Starting LSP server")
        startServer()
    }

    private def startServer(): Unit = {
        server = new TLServer

        // To help debugging LSP protocol ...
        val traceWriting = new PrintWriter(traceFilename)
        // System.out is read here, before withProtectedOut swaps it, so the launcher keeps the
        // real stdout for protocol traffic.
        val launcher: Launcher[LanguageClient]  =
            LSPLauncher.createServerLauncher(server, System.in, System.out, true, traceWriting)
        scribe.trace(s"launcher created")

        // Make sure no software component writes anything to stdout (but our launcher) as
        // any unwanted message there would break the language client that communicates with our language
        // server through stdout and stdin
        withProtectedOut {
            val clientProxy = launcher.getRemoteProxy
            scribe.trace(s"server connecting to clientProxy=$clientProxy")
            server.connect(clientProxy)
            scribe.trace("startListening")
            // get() blocks until listening ends, so stdout and stderr stay redirected for the
            // whole session.
            launcher.startListening().get()
        }
    }

    private val tethyslsDirName = ".tethysls"
    private val tethyslsDir = new File(tethyslsDirName)
    private val logsDir = new File(tethyslsDir, "logs")

    private val traceFilename = s"$tethyslsDirName/tracy.txt"

    // The running server, set when the server is started
    var server: TLServer = _

    /**
     * Creates .tethysls directory with logs directory inside
     */
    private def preparations(): Unit = {
        // mkdir creates a single level, so tethyslsDir must exist before logsDir is created; any
        // failure exits with status 1.
        def createDir(dir: File): Unit = {
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    Console.err.println(s"Error trying to create directory $dir")
                    sys.exit(1)
                }
            }
        }

        // Both paths are relative to the working directory.
        createDir(tethyslsDir)
        createDir(logsDir)
    }

    private def setLogger(): Unit = {

        val minLevel = Level.Debug

        // The variable's presence alone disables color, whatever its value, even empty.
        val useColor = !sys.env.contains("TETHYSLS_LOG_NO_COLOR")

        // Rolls to a new file daily and keeps at most 7 files; flushing every entry keeps the log
        // current.
        val fileWriter = FileWriter(logsDir.toPath / ("tethysls" %  rolling(daily) % maxLogs(7) % ".log")).flushAlways

        val formatter =
            formatter"$date $levelColored ${className.abbreviate(21)}:$line - $messages"
        val f: scribe.output.format.OutputFormat =
            if (useColor) then scribe.output.format.ANSIOutputFormat else scribe.output.format.ASCIIOutputFormat
        Logger.root
            .clearHandlers()
            .withMinimumLevel(minLevel)
            .withHandler(formatter, writer = fileWriter, outputFormat = f)
            .replace()
    }

    /**
      * Avoid anything being printed to stdout (worried about log messages) which would interfere
     * with the communication protocol with the client
      */
    private def withProtectedOut(operation: => Any) : Unit = {
        val saveOut = System.out
        val saveErr = System.err
        try  {
            // Temporarily redirect the standard output/error to some file
            val tmpOut = new PrintStream(new File(tethyslsDir, "stdout.txt"))
            val tmpErr = new PrintStream(new File(tethyslsDir, "stderr.txt"))

            System.setOut(tmpOut)
            System.setErr(tmpErr)

            operation 

            // A failure while closing is only logged, so it cannot hide a normal return of the
            // operation.
            try {
                // Should we delete the tmp out and err files?
                tmpOut.close()
                tmpErr.close()
            } catch {
                case NonFatal(e) => scribe.warn("closing some temporal out", e)
            }

        } finally {
            // Put back the original out and err
            System.setOut(saveOut)
            System.setErr(saveErr)
        }
    }

}

package org.pritador.tethysl.core

import fansi.{Color, EscapeAttr, Str}
import org.pritador.tethysl.core.dsl.TethysLSource
import org.rogach.scallop.{Scallop, ScallopConf, ScallopHelpFormatter, Subcommand}
import org.rogach.scallop.exceptions.*
import scribe.Level
import scribe.output.format.ANSIOutputFormat

import java.io.{File, FileNotFoundException}
import scala.io.BufferedSource
import scala.util.control.NonFatal

/**
 * Command line utilities
 */
object cutil {

    def adjustTethysLSourceFilename(tethyslSource: TethysLSource, missionsDirOpt: Option[String]): TethysLSource = {
        missionsDirOpt match {
            // Matching dir + "/" keeps dir "missions" from matching "missions2/a.tl".
            // "missions/a/b.tl" becomes "a/b.tl".
            case Some(dir) if tethyslSource.filename.startsWith(dir + "/") =>
                val adjustedFilename = tethyslSource.filename.substring((dir + "/").length)
                scribe.debug(s"filename adjustment: --mission-dir=`$dir` filename=`${tethyslSource.filename}`")
                tethyslSource.copy(filename = adjustedFilename)
            case _                                                         => tethyslSource
        }

    }

    def noLeadingTrailingEmptyLines(s: String, trimLeading: Boolean = false): String = {
        // The limit keeps trailing empty strings, which a plain split would drop.
        val lines = s.split("\n", Integer.MAX_VALUE) // keep empty lines
        val leading = lines.dropWhile(_.trim.isEmpty)
        val trailing = leading.reverse.dropWhile(_.trim.isEmpty).reverse
        val ends = trailing.map(trimEnd)
        (if trimLeading then ends.map(trimBegin) else ends).mkString("\n")
    }

    def noTrailingEmptyLines(s: String): String = {
        val lines = s.split("\n", Integer.MAX_VALUE).reverse.dropWhile(_.trim.isEmpty).reverse
        if lines.nonEmpty then lines.map(trimEnd).mkString("\n") else ""
    }

    def padLeft(s: String, len: Int): String = {
        // Strings already longer than len come back unchanged. "7" with len 3 becomes "  7".
        s.reverse.padTo(len, ' ').reverse
    }

    def trimEnds(s: String): String =
        s.split("\n", Integer.MAX_VALUE).map(trimEnd).mkString("\n")

    def trimEnd(s: String): String = s.replaceFirst("\\s*$", "")

    def trimBegin(s: String): String = s.replaceFirst("^\\s+", "")

    def indent(s: String, ind: String = "  ") = ind + s.replaceAll("\n", "\n" + ind)

    /**
     * Each end is stripped on its own, so "\"a" becomes "a".
     */
    def unquote(s: String) = s.replaceAll("^\"|\"$", "")

    def unquoteTriple(s: String) = s.replaceFirst("^\"\"\"", "").replaceFirst("\"\"\"$", "")

    def formatFreeContents(d: String): String = {
        val parts              = d.split("\n")
        val body               = parts.dropWhile(_.trim.isEmpty)
        // drop trailing blank lines
        val lines              = body.reverse.dropWhile(_.trim.isEmpty).reverse
        if lines.nonEmpty then
            def leadingSpaces(s: String) = s.takeWhile(_.isWhitespace)
            // Lines is non-empty and starts with a non-blank line here, so minBy always has an
            // element. The shortest whitespace prefix is taken as the common indent.
            val commonLeadingSpace = lines.filterNot(_.trim.isEmpty).map(leadingSpaces).minBy(_.length)
            // now strip the Common Leading Space off the front of each line
            val newLines           = lines.map(_.replaceAll("^" + commonLeadingSpace, ""))
            newLines.mkString("\n")
        else ""
    }

    def addExtension(filename: String, ext: String): String =
        if filename.endsWith(ext) then filename else s"$filename$ext"

    def replaceExtension(filename: String, ext: String): String =
        s"${removeExtension(filename)}$ext"

    def removeExtension(filename: String): String = {
        // The dot search starts after the last '/', so dots in directory names are ignored. The
        // first dot wins: "x/y.tl.bak" becomes "x/y".
        val dot = filename.indexOf('.', 1 + filename.lastIndexOf('/'))
        if dot >= 0 then filename.substring(0, dot) else filename
    }

    /**
     * Set the scribe.Logger level
     * to one of trace, debug, info, warn, or error
     */
    def setLogger(minLevelName: String): Unit = {
        import scribe.format.*
        val minLevel  = Level.get(minLevelName) match
            case Some(level) => level
            case None        => printWarn(s"invalid log level name: `$minLevelName`. Continuing with `info`.")
                Level.Info
        val formatter =
            formatter"$date ${scribe.format.levelColored} ${className.abbreviate(21)}:$line - $messages"
        // Clearing handlers first keeps repeated calls from duplicating output.
        scribe.Logger.root
            .clearHandlers()
            .withHandler(formatter, outputFormat = ANSIOutputFormat)
            .withMinimumLevel(minLevel)
            .replace()
    }

    /**
     * get the CodeSource location for the jar from which this class was loaded.
     */
    def getCodeSourceLocation =
        // A null CodeSource throws here and is reported in the returned string.
        try getClass.getProtectionDomain.getCodeSource.getLocation.getPath
        catch case NonFatal(e) => s"(could not get source location: $e)"

    /**
     * Returns a File for the given filename relative to the base directory.
     */
    def getFile(filename: String, baseDir: File): File =
        // Names starting with '.' or '/' are used as given and not resolved under baseDir.
        if filename.matches("^[./].*") then new File(filename) else new File(baseDir, filename)

    /**
     * Load a TethysL file into a TethysLSource object
     */
    def loadTethysL(f: File): Option[TethysLSource] =
        loadSource(f).map { x => TethysLSource(x, f.getPath) }

    def loadTethysL(filename: String): Option[TethysLSource] = {
        val f = new java.io.File(filename)
        loadSource(f).map(x => TethysLSource(x, f.getPath))
    }

    def loadSource(f: java.io.File): Option[String] =
        // Only a missing file yields None. Other I/O errors propagate.
        try Some(loadFile(f).trim)
        catch case e: FileNotFoundException =>
            scribe.debug(s"FileNotFoundException: $f")
            None

    def loadFile(f: String): String = loadFile(new File(f))

    def loadFile(f: java.io.File): String = {
        val source: BufferedSource = scala.io.Source.fromFile(f)
        try source.mkString finally source.close()
    }

    /**
     *
     * @param s file contents
     * @param f output file. Parent directories will NOT be created.
     */
    def stringToFile(s: String, f: File): Unit =
        // Files.write creates or truncates the file.
        java.nio.file.Files.write(f.toPath(), s.getBytes(java.nio.charset.StandardCharsets.UTF_8))

    /**
     * Given a base directory, find all files ending with `fileExt` in any subdirectory.
     *
     * @param baseDir     The root directory to search (searches subdirectories).
     * @param fileExt     Only process files ending with (empty string to process all files).
     * @param selectName  Another predicate to test files for selection. Defaults to true.
     *                    Good use case is to limit files based on size.
     * @param p           Process each file found with function p.
     */
    def traverseDirectory(baseDir: String, fileExt: String = "",selectName: java.io.File => Boolean = (f => true))(p: String => Unit): Unit = {

        def selectFile(file: File) = file.isFile &&
            file.getName.endsWith(fileExt) && selectName(file)

        // selectName also filters directories, so rejecting one skips its whole subtree.
        def selectDir(file: File) = file.isDirectory && selectName(file)

        def traverse(prefix: String): Unit = {
            val dir   = java.nio.file.Paths.get(s"$baseDir/$prefix").toFile
            // listFiles returns null for a non-directory or an I/O error, which is treated as no
            // entries.
            val files = Option(dir.listFiles()).getOrElse(Array.empty[File])

            // Subdirectories are handled before files, each sorted by name, so p sees paths
            // relative to baseDir in a fixed order.
            files.filter(selectDir)
                .sortBy(_.getName)
                .foreach(d => traverse(s"$prefix${d.getName}/"))

            files.filter(selectFile)
                .sortBy(_.getName)
                .foreach(f => p(prefix + f.getName))
        }

        traverse("")
    }

    /**
     * From a character index in the given input string, determine the line number and column number at that index.
     *
     * @param input input string
     * @param index index within the input string to determine line & column
     * @return a Position(line, column)
     */
    def computePositionFromIndex(input: String, index: Int): Position = {
        val lines =
            // take(1 + index) keeps the character at index, so line is 1-based and col counts the
            // characters of the last line up to and including it. For "ab\ncd", index 3 gives
            // take(4) = "ab\nc", so Position(2, 1). Empty input gives Position(0, 0).
            input.take(1 + index).linesIterator.toVector // Add 1 to index to account for 0-based counting
        val line  = lines.length
        val col   = lines.lastOption.map(_.length).getOrElse(0)
        Position(line, col)
    }

    def computeIndexFromPosition(input: String, line: Int, col: Int): Int = {
        if line < 1 || col < 1 then return -1

        var index     = 0
        var lineCount = 1
        var nlIndex   = 0

        // Stops early when no newline is left, so a line past the last one leaves lineCount short
        // and returns -1.
        while lineCount < line && nlIndex >= 0 do
            nlIndex = input.indexOf('\n', index)
            if nlIndex >= 0 then
                index = nlIndex + 1
                lineCount += 1

        if lineCount != line then return -1

        // Determine the maximum valid column position for the target line
        val nextLineIndex = input.indexOf('\n', index)
        // indexOf returns -1 on the last line, so the line then runs to the end of input. A col
        // beyond the line length is clamped to the line's end.
        val maxCol        = if nextLineIndex >= index then nextLineIndex - index else input.length - index

        index + Math.min(col - 1, maxCol)
    }

    def printGreen(s: String) = println(green(s))

    def printWarn(s: String) = println(s"${colored("WARN", Color.Yellow)}: $s")

    def printlnYellow(s: String) = println(colored(s, Color.Yellow))

    def printlnRed(s: String) = println(red(s))

    def green(s: String) = colored(s, Color.Green)

    def red(s: String) = colored(s, Color.Red)

    def lightRed(s: String) = colored(s, Color.LightRed)

    def cliError(s: String): Unit =
        println(s"${lightRed("Error:")} $s")

    private def colored(s: String, c: EscapeAttr) = c(s).render

    object cmdLine {

        class SubCmd(commandNameAndAliases: String*) extends Subcommand(commandNameAndAliases: _*) {
            helpWidth(120)
        }

        class ScallopHelpFormatterColor extends ScallopHelpFormatter {

            override def getShortSubcommandsHelp(s: Scallop): String = {

                val subBuilders = s.subbuilders.map {
                    case (name0, option) => (Color.Green(name0), option)
                }
                // Assumes at least one subcommand, since max throws on an empty collection.
                val maxCommandLength: Int = subBuilders.map(_._1.length).max

                def padTo(str: Str,width:Int): String = {
                    // Str.length counts visible characters only, so the padding lines up even
                    // though render adds colour escapes.
                    val spaces = " " * (width - str.length)
                    str.render + spaces
                }
                "\n\n" + getSubcommandsSectionName + "\n" + subBuilders
                    .map {
                        case (str, option) =>
                            s"  ${padTo(str, maxCommandLength)}   ${option.descr}"
                    }
                    .mkString("\n")
            }
        }

        abstract class OptConf(arguments: Seq[String],
                               version: String,
                               program: String,
                               brief: String,
                               usageLine: String = "[-h|--help] [SUBCOMMAND] [OPTION]...")
            extends ScallopConf(arguments):

            /**
             * Parse errors print a message and exit with status 1. Other throwables go to
             * Scallop's default handling.
             */
            override def onError(e: Throwable): Unit = e match {
                case e: RequiredOptionNotFound =>
                    cliError(s"Missing required option: ${e.name}.  Try --help")
                    sys.exit(1)
                // any other parse error: print its message and exit
                case ScallopException(message) =>
                    cliError(message)
                    sys.exit(1)
                case _ => super.onError(e)
            }

            this.version(s"${Color.Green("TethysL System")} $version")
            this.banner(
                s"""
          |${Color.LightGreen(program)} - $brief
          |
          |USAGE:
          |  $program $usageLine
          |""".stripMargin
            )
            this.footer("""
          |For more details and all other tricks, consult the documentation.
          |""".stripMargin)
            // This makes Scallop use the getShortSubcommandsHelp override above.
            shortSubcommandsHelp(true)
            helpFormatter = ScallopHelpFormatterColor()

    }

}

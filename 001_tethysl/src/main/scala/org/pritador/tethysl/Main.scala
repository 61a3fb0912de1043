/*
 * Command-line entry point for TethysL: it parses arguments with Scallop into one chosen
 * subcommand and hands that subcommand's options to a handler that compiles, prettifies, generates
 * markdown, translates or validates XML, shows base info or configuration, or starts an HTTP or
 * LSP server. Before any parsing, `preChecksOk` requires `TETHYSL_HOME` to name a directory
 * holding a readable `tethysl.conf`. `main` then sets up the console logger for every subcommand
 * except the LSP server. Colored output is produced only when a console is attached, and XML
 * validation briefly overrides a global strict flag that it restores afterwards.
 */
package org.pritador.tethysl

import java.io.File
import java.io.FileNotFoundException

import org.rogach.scallop
import org.rogach.scallop.*
import org.rogach.scallop.{
    ScallopConf,
    ScallopConfBase,
    ScallopHelpFormatter,
    ScallopOption,
    Subcommand
}
import org.rogach.scallop.exceptions.{RequiredOptionNotFound, ScallopException}
import scribe._
import scribe.format._

import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.lrauv.BaseInfo
import org.pritador.tethysl.prettifier.prettifyFiles
import org.pritador.tethysl.server.HttpServer
import org.pritador.tethysl.server.ServerCfg
import org.pritador.tethysl.core.dsl.TethysDef
import org.pritador.tethysl.storage.getTethysDefs
import org.pritador.tethysl.storage.getUnits
import org.pritador.tethysl.tethyslc.compileFiles
import org.pritador.tethysl.core.xml.XmlValidator
import org.pritador.tethysl.xml.validateXml
import org.pritador.tethysl.core.xml.simple.Xml2TethysL

/**
 * Base for every subcommand defined here, so that all of their help texts wrap at 120 columns
 * instead of Scallop's default width.
 */
class SubCmd(commandNameAndAliases: String*) extends Subcommand(commandNameAndAliases: _*) {
    helpWidth(120)
}

/**
 * Built from the optional server section of the configuration, so this subcommand exists only when
 * `cfg.server` is defined (see where `Opts` registers it). The listening interface always comes
 * from the configuration; only the port can be overridden on the command line.
 */
class HttpServerCmd(val server: ServerCfg) extends SubCmd("http-server") {
    descr("(*) Run TethysL HTTP server")
    val port  = opt[Int](
        descr = s"Port (default: ${server.httpPort})",
        default = Some(server.httpPort),
        argName = "#"
    )
    /**
     * Passed straight through to `HttpServer.launchServer`, which decides how pressing Enter stops
     * the server.
     */
    val enter = opt[Boolean](descr = "Accept Enter to stop server")

    /**
     * Reads `port()` and `enter()`, which Scallop allows only after the enclosing `Opts` has run
     * `verify()`; `main` calls this only after parsing.
     */
    def launchServer(): Unit =
        HttpServer.launchServer(server.httpInterface, port(), enter())
}

object Main {

    /**
     * All subcommands are registered in the constructor body and `verify()` runs last, so the
     * arguments are parsed against the full set of subcommands. Moving `verify()` earlier would
     * leave later subcommands unknown to the parser.
     */
    class Opts(arguments: Seq[String]) extends ScallopConf(arguments) {
        version(s"TethysL v${cfg.version}")
        banner("""
                 |TethysL CLI
                 |USAGE:
                 |  tethysl [-h|--help] [SUBCOMMAND] [OPTION]...
                 |""".stripMargin)
        footer("""
                 |(*) Advanced.
                 |For more details and all other tricks, consult the documentation.
                 |""".stripMargin)
        shortSubcommandsHelp(true)

        // Replaces only the short subcommand list in the help output; the other help sections keep
        // Scallop's formatting.
        helpFormatter = new ScallopHelpFormatter {
            import fansi.Color
            // colors the subcommand names when running in a console
            override def getShortSubcommandsHelp(s: scallop.Scallop): String = {
                if (System.console != null) {
                    val subBuilders =
                        s.subbuilders.map { case (name, option) =>
                            (Color.Green(name), option)
                        }

                    // Widths are taken from the `fansi.Str` values, which count visible characters
                    // only, so the escape codes added by coloring do not throw off the alignment.
                    val maxCommandLength  = subBuilders.map(_._1.length).max
                    val commandsHelpLines =
                        subBuilders.map { case (commandNameAndAliases, option) =>
                            import fansi.Str
                            // Pads each name to the widest one. For example, with `validate-xml`
                            // (12 characters) as the widest, `compile` (7) gets 5 trailing spaces
                            // and the descriptions line up in one column.
                            def padTo(str: Str) = {
                                val spaces = " " * (maxCommandLength - str.length)
                                str.render + spaces
                            }
                            "  " +  padTo(commandNameAndAliases) + "   " + option.descr
                        }

                    "\n\n" + getSubcommandsSectionName + "\n" + commandsHelpLines.mkString("\n")
                }
                else
                    // With no console, for example when output is piped, Scallop's plain uncolored
                    // layout is used.
                    super.getShortSubcommandsHelp(s)
            }
        }

        /**
         * Shared default for the mission directory options of `compile`, `prettify` and
         * `markdown`, and also quoted in their help texts.
         */
        val missionsDirDefault = "."

        object compile extends SubCmd("compile") {
            descr("Compile .tethysl sources")
            val missionsDir: ScallopOption[String] =
                opt(
                    descr =
                        s"Base mission directory (in particular, to resolve any `insert`s). Default: $missionsDirDefault",
                    default = Some(missionsDirDefault),
                    argName = "dir"
                )
            /**
             * Forwarded as `prettify` to `compileFiles`; the help text says it applies only to
             * files that compiled successfully.
             */
            val prettify = opt[Boolean](descr = "Also prettify and update the successfully compiled files")
            /**
             * Exposed as `--xml`; `doCompile` turns it into the output extension `tx`.
             */
            val toXml    =
                opt[Boolean](
                    name = "xml",
                    descr = "Generate XML files, which will have `.tx` as extension."
                )

            val files = trailArg[List[String]](
                descr = "The files to be compiled",
                required = true
            )
        }
        addSubcommand(compile)

        object info extends SubCmd("info") {
            descr("Display/update supporting information")
            val update   = opt[Boolean](descr = "Update all supporting information")
            /**
             * Stored as `summary_` while its option name stays `summary`; `doInfo` reads it into a
             * local `summary`.
             */
            val summary_ = opt[Boolean](
                name = "summary",
                descr = "Show only a summary of the base information"
            )
        }
        addSubcommand(info)

        object prettify extends SubCmd("prettify") {
            descr("Prettify .tethysl sources")
            val missionsDir: ScallopOption[String] =
                opt(
                    descr = s"Base mission directory for any relative files given. Default: $missionsDirDefault",
                    default = Some(missionsDirDefault),
                    argName = "dir"
                )
            val update = opt[Boolean](descr = "Set this to overwrite the files")
            val show   = opt[Boolean](descr = "Show reformatted source to stdout")
            val files  = trailArg[List[String]](
                descr = "The files to be prettified",
                required = true
            )
        }
        addSubcommand(prettify)

        object markdown extends SubCmd("markdown") {
            descr("Generate markdown from .tethysl sources")
            /**
             * The option names `missions-dir` and `markdown-dir` are given explicitly, so the
             * Scala field names do not show up on the command line.
             */
            val sourceMissionDir: ScallopOption[String] =
                opt(
                    name = "missions-dir",
                    descr =
                        s"Base mission directory for any relative `.tethysl` files given or for the --all option. Default: $missionsDirDefault",
                    default = Some(missionsDirDefault),
                    argName = "dir"
                )
            val destMissionDir: ScallopOption[String] =
                opt(
                    name = "markdown-dir",
                    descr = "Destination base mission directory for the generated `.md` files. " +
                        "The sibling directory `behaviors` is assumed for links to invoked behaviors.",
                    required = true,
                    argName = "dir"
                )

            val all       = opt[Boolean](descr =
                "Process all .tethysl files under the base mission directory except those having 'regression' and 'example' in their path."
            )
            val files     = trailArg[List[String]](
                descr = "Files to be processed when --all not given",
                required = false
            )
            // Scallop rejects the command unless exactly one of `--all` and the trailing files is
            // supplied, which is why `files` itself is not required.
            requireOne(all, files)
        }
        addSubcommand(markdown)

        object fromXml extends SubCmd("from-xml") {
            descr("Translate .xml sources to .tethysl sources")
            val files   = trailArg[List[String]](
                descr = "The files to be translated",
                required = true
            )
            val destDir = opt[String](
                descr = "Destination directory. By default, same as that of source file."
            )
        }
        addSubcommand(fromXml)

        object validateXml extends SubCmd("validate-xml") {
            descr("Validate mission files in XML format")

            val baseDir    =
                opt[String](descr = "Base directory to search for XML mission files", default = Some("."))
            val strict     = opt[Boolean](descr = "Perform strict validation")
            val all        = opt[Boolean](descr = "Validate all .xml files under base directory")
            val noProgress = opt[Boolean](descr = "Do not show progress when processing --all")
            /**
             * Unlike the other subcommands, the files here are a named `--files` option rather
             * than trailing arguments, so they can appear next to `--base-dir`.
             */
            val files      = opt[List[String]](descr = "Files to validate when --all no given")

            // Exactly one of `--all` and `--files` must be given, which matches how
            // `doValidateXml` branches.
            requireOne(all, files)
        }
        addSubcommand(validateXml)

        class ConfigSubCmd(name: String) extends SubCmd(name) {
            descr("(*) Show TethysL configuration")
            val detailed = opt[Boolean](descr = "Show detailed configuration")
        }

        object config extends ConfigSubCmd("config")
        addSubcommand(config)

        // The `http-server` subcommand is added, and listed in the help, only when the
        // configuration has a server section.
        cfg
            .server
            .foreach { s =>
                addSubcommand(new HttpServerCmd(s))
            }

        object lspServer extends SubCmd("lsp-server") {
            descr("(*) Run TethysL LSP server")
        }
        addSubcommand(lspServer)

        // Parses the arguments; any parse error ends up in `onError` below.
        verify()

        /**
         * Parse errors become a single red `error:` line followed by exit code 1. The
         * `RequiredOptionNotFound` case comes first so it gets its own message with the option
         * name. Anything else falls back to Scallop's default handling.
         */
        override def onError(e: Throwable): Unit =
            e match {
                case RequiredOptionNotFound(name) =>
                    cliError(s"Missing required option: $name.  Try --help")
                    sys.exit(1)
                case ScallopException(message)    =>
                    cliError(message)
                    sys.exit(1)
                case _                            =>
                    super.onError(e)
            }
    }

    def main(args: Array[String]): Unit = {
        // Opts reads cfg while it is built, so it is built only once the prechecks have passed.
        lazy val opts = new Opts(args)

        // When the prechecks fail or no subcommand was given, this runs nothing and `main` returns
        // after the error message has been printed.
        preChecksOk(opts).foreach {
            case opts.lspServer =>
                doLspServer(opts)
            case basecmd        =>
                // the console logger is only set up for the non-LSP subcommands
                setLogger()
                // Subcommands are matched against the singleton objects of this `Opts` instance.
                // `HttpServerCmd` is matched by type because its instance is created at runtime
                // from the configuration.
                basecmd match {
                    case opts.compile =>
                        doCompile(opts)
                    case opts.info =>
                        doInfo(opts)
                    case opts.prettify =>
                        doPrettify(opts)
                    case opts.markdown =>
                        doMarkdown(opts)
                    case opts.fromXml =>
                        doFromXml(opts)
                    case opts.validateXml =>
                        doValidateXml(opts)
                    case server: HttpServerCmd =>
                        server.launchServer()
                    case opts.config =>
                        doConfig(opts)
                    case _ =>
                        scribe.error(s"unexpected cmd = $basecmd")
                }
        }
    }

    /**
     * Taking `opts` by name means `Opts` is constructed, and so the arguments are parsed, only
     * when `TETHYSL_HOME` points at a readable `tethysl.conf`. It returns the chosen subcommand,
     * or `None` after printing the reason.
     */
    private def preChecksOk(opts: => Opts): Option[ScallopConfBase] =
        sys.env.get("TETHYSL_HOME") match {
            case Some(home) =>
                val confFile = new File(home, "tethysl.conf")
                if (confFile.isFile && confFile.canRead)
                    opts.subcommand.orElse {
                        cliError("missing subcommand.  Try --help")
                        None
                    }
                else {
                    cliError(s"cannot read $confFile. Check TETHYSL_HOME=$home")
                    None
                }
            case None       =>
                cliError("undefined env var TETHYSL_HOME")
                None
        }

    /**
     * Replaces every root handler with a single ANSI-formatted console handler at Debug level.
     * Each line shows the date, the colored level, the class name abbreviated to 21 characters and
     * the message.
     */
    private def setLogger(): Unit = {
        val formatter = formatter"$date $levelColored ${className.abbreviate(21)} $messages"
        Logger
            .root
            .clearHandlers()
            .withHandler(
              formatter = formatter,
              outputFormat = scribe.output.format.ANSIOutputFormat
            )
            .withMinimumLevel(Level.Debug)
            .replace()
    }

    private def doConfig(opts: Opts): Unit = {
        import opts.config._
        showConfig(detailed())
    }

    /**
     * The `assert` depends on `preChecksOk` having already confirmed that `TETHYSL_HOME` is set
     * before any subcommand runs.
     */
    private def showConfig(detailed: Boolean): Unit = {
        val home = sys.env.get("TETHYSL_HOME")
        assert(home.isDefined)
        println(s"TETHYSL_HOME=${green(home.get)}")
        // The detailed view pretty-prints the whole configuration object; the default view lists
        // only a few entries.
        if (detailed) pprint.pprintln(cfg)
        else {
            // Optional sections are reported as a yellow `Not given` instead of being left out, so
            // a missing remote or lrauv setup is visible.
            val remoteStr = cfg.remote
                .map(remote => s"""
                 |    tethyslServiceBaseUrl: ${green(remote.tethyslServiceBaseUrl)}
                 |""".stripMargin)
                .getOrElse(yellow("Not given"))
            val lrauvStr  = cfg.lrauv
                .map(lrauv => s"""
                 |    lrauv-mission     : ${green(lrauv.clones.mission)}
                 |    lrauv-application : ${green(lrauv.clones.application)}
                 |""".stripMargin)
                .getOrElse(yellow("Not given"))
            println(
              s"""
                 |Some of the configuration:
                 |  baseInfo: ${green(cfg.baseInfo)}
                 |  missions: ${green(cfg.missions)}
                 |  remote: $remoteStr
                 |  lrauv: $lrauvStr
                 |""".stripMargin
            )
        }
    }

    private def doCompile(opts: Opts): Unit = {
        import opts.compile._
        // `tx` is passed without a dot; `compileFiles` decides how it attaches it to the output
        // file names.
        val xmlExtension = if (toXml()) Some("tx") else None
        compileFiles(
          missionsDir = missionsDir(),
          files = files(),
          prettify = prettify(),
          xmlExtension = xmlExtension
        )
    }

    private def doPrettify(opts: Opts): Unit = {
        import opts.prettify._
        prettifyFiles(missionsDir(), files(), update = update(), show = show())
    }

    private def doMarkdown(opts: Opts): Unit = {
        import opts.markdown._
        // The markdown directory is always supplied because the option is required. `--all` and
        // the file list are mutually exclusive, which is why exactly one branch runs below.
        val generator = new MarkdownGenerator(
          sourceMissionDir = sourceMissionDir(),
          destMissionDir = destMissionDir()
        )
        if (all()) generator.processAll()
        else generator.processFiles(files())
    }

    private def doFromXml(opts: Opts): Unit = {

        // One `Xml2TethysL` translator is built from `CompilerSync.tethysl` and reused for every
        // file in the list.
        def doIt(files: List[String], destDirOpt: Option[String]): Unit = {
            val translator = new Xml2TethysL(CompilerSync.tethysl)
            for (filename <- files) {
                val xmlFile           = new File(filename)
                // `getParent` returns null for a bare file name, and `new File(null, name)` then
                // resolves the output against the working directory.
                val xmlDir            = xmlFile.getParent()
                val simpleXmlName     = xmlFile.getName()
                // The pattern is a regular expression anchored at the end of the name, so
                // `mission.xml` becomes `mission.tethysl`.
                val simpleTethyslName = simpleXmlName.replaceFirst(".xml$", ".tethysl")
                val destDir           = destDirOpt.getOrElse(xmlDir)
                val tethyslFile       = new File(destDir, simpleTethyslName)
                // A failed translation only prints an error for that file; the loop goes on with
                // the remaining files.
                translator(xmlFile) match {
                    case Right(text) =>
                        sutl.stringToFile(text, tethyslFile)
                        println(s"$xmlFile => ${green(tethyslFile.getPath)}")
                    case Left(error)    => cliError(s"$xmlFile: $error")
                }
            }
        }

        val files      = opts.fromXml.files.getOrElse(Nil)
        val destDirOpt = opts.fromXml.destDir.toOption
        // The destination is checked once, before anything is translated, so nothing is written
        // when it is not a directory.
        destDirOpt match {
            case None          =>
                doIt(files, destDirOpt)
            case Some(destDir) =>
                if (new File(destDir).isDirectory()) doIt(files, destDirOpt)
                else cliError(s"$destDir: not a directory")
        }
    }

    /**
     * With `--update` the base info is regenerated and nothing is printed; otherwise the stored
     * definitions and units are listed, either in full or just as counts.
     */
    private def doInfo(opts: Opts): Unit = {
        def showTethysDef(td: TethysDef): Unit = {
            print("    ")
            pprint.pprintln(td)
        }

        import opts.info._
        val update_  = update()
        val summary  = summary_()
        if (update_) {
            // regenerate base info on demand
            BaseInfo.regenerate()
        } else {
            // show the stored base info in sorted order
            val tethysDefs =
                // The sort key joins prefix and id with a space, for example prefix `Guidance` and
                // id `Waypoint` give `Guidance Waypoint`, so definitions are grouped by prefix
                // first.
                getTethysDefs.sortBy(td => s"${td.qid.prefix} ${td.qid.id}")
            val (behaviors, nonBehaviors) =
                // `partition` keeps the sorted order within both groups.
                tethysDefs.partition(_.isBehaviorType)

            val units = getUnits.sortBy(_.name)

            val gBehaviors    = green("Behaviors")
            val gNonBehaviors = green("Non-behaviors")
            val gUnits        = green("Units")
            if (summary) {
                println("=== Base information summary: ===")
                println(s"      $gBehaviors: ${behaviors.length}")
                println(s"  $gNonBehaviors: ${nonBehaviors.length}")
                println(s"          $gUnits: ${units.length}")
            } else {
                println("=== Base information: ===")

                println(s"- $gBehaviors: ${behaviors.length}")
                for (b <- behaviors)
                    println(s"    Behavior:  ${pprint(b.qid)}")

                println(s"- $gNonBehaviors: ${nonBehaviors.length}")

                nonBehaviors.foreach(showTethysDef)

                println(s"- $gUnits: ${units.length}")
                for (unit <- units) {
                    val gName = green(unit.name)
                    val base  = unit
                        .baseUnit
                        .map(b => s"  (Base: ${green(b)})")
                        .getOrElse("")
                    println(s"    Unit:  $gName$base")
                }
            }
        }
    }

    /**
     * `opts` is not used; the LSP server takes no options from this command line.
     */
    private def doLspServer(opts: Opts): Unit =
        org.pritador.tethysl.lsp.TLServerMain.launchServer()

    /**
     * The global flag `predeterminedStrictValidation` is only ever set to true here, never forced
     * to false. The `finally` block restores the saved value even when validation throws.
     */
    private def doValidateXml(opts: Opts): Unit = {
        import opts.validateXml._
        // temporarily force strict validation if strict == true
        val saveStrict = XmlValidator.predeterminedStrictValidation

        try {
            if (strict()) XmlValidator.predeterminedStrictValidation = true
            if (all()) {
                validateXml.validateAll(
                  baseDir = baseDir(), // in this case must be a dir
                  showProgress = !noProgress()
                )
            } else {
                for (filename <- files.getOrElse(Nil)) {
                    val file    = new File(filename)
                    // Relative paths are resolved against `--base-dir`, while absolute paths are
                    // used as they are. For example, base `missions` and file `a/b.xml` give
                    // `missions/a/b.xml`.
                    val xmlFile = if (file.isAbsolute()) file else new File(baseDir(), file.getPath())
                    try {
                        validateXml.validateFile(xmlFile) match {
                            case None           => println(s"${xmlFile}: ${green("OK!")}")
                            case Some(errorMsg) => println(s"${xmlFile}: ${red(errorMsg)}")
                        }
                    } catch {
                        // A missing file is reported in red and the remaining files are still
                        // validated.
                        case _: FileNotFoundException => println(red(s"File not found: ${xmlFile.getPath()}"))
                    }
                }
            }
        } finally {
            // restore the pre-determined strict value
            XmlValidator.predeterminedStrictValidation = saveStrict
        }
    }

    // ==============================================================================================

    private def green(s: String): String  = colored(s, fansi.Color.Green)
    private def red(s: String): String    = colored(s, fansi.Color.Red)
    private def yellow(s: String): String = colored(s, fansi.Color.Yellow)

    /**
     * Errors go to standard output, not standard error, using the same red prefix as the rest of
     * the output.
     */
    private def cliError(s: String): Unit =
        println(s"${red("error:")} $s")

    /**
     * `System.console()` is null when the JVM has no interactive console, for example with
     * redirected output, and in that case the text is returned uncolored.
     */
    private def colored(s: String, c: fansi.EscapeAttr): String =
        if (System.console() != null) c(s).render
        else s

}

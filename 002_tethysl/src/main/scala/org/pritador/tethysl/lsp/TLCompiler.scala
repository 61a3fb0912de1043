/*
 * Finds the base resources and the missions directory for a workspace root, builds the shared
 * TethysLCore, and then serves two kinds of request from it. One compiles a document into a
 * TLCompileResult and publishes an error diagnostic; the other maps qualified ids, behaviors and
 * unit positions to locations in files under the core's lrauv directory. createTethysLCore must
 * run first: it sets rootUri, rootDir and tethysl, which start as null and are read by every other
 * public method. Line and column numbers from the core are reduced by one to give LSP's 0-based
 * positions.
 */
package org.pritador.tethysl.lsp

import org.eclipse.lsp4j.{Diagnostic, DiagnosticSeverity, Location, Position, Range}
import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesJar, CompileResultFailure, CompileResultSuccess, Missions, Position as P, TethysLCore}
import org.pritador.tethysl.core.dsl.{QID, RootUriAndSourceUri, TethysLSource}
import org.pritador.tethysl.lsp.server.TLClient

import java.io.File
import java.net.URI
import java.nio.file.Paths
import scala.collection.mutable.ArrayBuffer

object TLCompiler {

    /**
     * Null until createTethysLCore assigns it; it is public so other code can query the same core
     * instance.
     */
    var tethysl: TethysLCore = _

    private var rootUri: String = _
    private var rootDir: String = _

    private def setRootUri(rootUri: String): Unit = {
        this.rootUri = rootUri
        this.rootDir = Paths.get(new URI(rootUri)).toString
        scribe.debug(s"rootUri=$rootUri")
    }

    def createTethysLCore(rootUri: String): Unit = {
        setRootUri(rootUri)

        // Must follow setRootUri, because every candidate below reads rootDir.
        val (baseResources, missionDir) = determineBaseResources
        scribe.debug(s"creating TethysLCore, baseResources=$baseResources")

        // Missions is set up before the core is prepared, using the missions directory picked with
        // the base resources.
        Missions.createInstance(missionDir)
        tethysl = TethysLCore.prepare(baseResources)
            .create()
    }

    private def determineBaseResources: (BaseResources, String) = {

        def lrauvAppDirEnvVal: Option[String] = sys.env.get("LRAUV_APP_DIR")

        // Takes precedence over LRAUV_APP_DIR: a root with a Missions subdirectory is used as the
        // base, with root/Missions as the missions directory.
        def properLrauvApplicationWorkspace: Option[(BaseResources, String)] = {
            if (underLrauvApplicationWorkspace) {
                lrauvAppDirEnvVal.foreach{ v => // just info
                    scribe.warn(s"Using root $rootDir (ignoring LRAUV_APP_DIR=$v)")
                }
                val missionsDir = s"$rootDir/Missions"
                scribe.debug(s"determineBaseResources: root=$rootDir (missionsDir=$missionsDir)")
                val useDir = BaseResourcesDir(rootDir)
                Some((useDir, missionsDir))
            }
            else None
        }

        // Try using LRAUV_APP_DIR environment variable, if defined,
        // with rootDir as missionsDir:
        def usingEnvVar: Option[(BaseResources, String)] = {
            for (v <- lrauvAppDirEnvVal) yield {
                scribe.debug(s"determineBaseResources: Using LRAUV_APP_DIR=$v (missionsDir=$rootDir)")
                val useDir = BaseResourcesDir(v)
                (useDir, rootDir)
            }
        }

        // If root (workspace) dir is 'lrauv-application/Missions',
        // then use parent as lrauv-application dir and rootDir as missionsDir:
        def parentIsLrauvApplication: Option[(BaseResources, String)] = {
            val wsShortId = "/lrauv-application/Missions"
            if (rootDir.endsWith(wsShortId)) {
                // For /w/lrauv-application/Missions this drops the last nine characters and yields
                // /w/lrauv-application.
                val parent = rootDir.dropRight("/Missions".length)
                scribe.debug(s"determineBaseResources: Using parent=$parent (missionsDir=$rootDir)")
                val useDir = BaseResourcesDir(parent)
                Some(useDir, rootDir)
            }
            else None
        }

        // If a sibling of root is 'lrauv-application', then use it as lrauv-application  dir
        // and rootDir as missionsDir:
        def siblingIsLrauvApplication: Option[(BaseResources, String)] = {
            // Canonicalising resolves the "..", so a root of /w/missions checks
            // /w/lrauv-application.
            val siblingFile = new File(s"$rootDir/../lrauv-application").getCanonicalFile
            if (siblingFile.isDirectory) {
                scribe.debug(s"determineBaseResources: Using sibling=$siblingFile (missionsDir=$rootDir)")
                val useDir = BaseResourcesDir(siblingFile.getPath)
                Some(useDir, rootDir)
            }
            else None
        }

        // If nothing else, use BaseResourcesJar with rootDir as missionsDir:
        def useResourcesJar: (BaseResources, String) = {
            scribe.debug(s"determineBaseResources: Using BaseResourcesJar (missionsDir=$rootDir)")
            (BaseResourcesJar, rootDir)
        }

        // These infix calls associate left to right and orElse takes its argument by name, so the
        // first candidate that yields Some wins and the later filesystem and environment checks
        // are skipped.
        properLrauvApplicationWorkspace orElse
            usingEnvVar orElse
            parentIsLrauvApplication orElse
            siblingIsLrauvApplication getOrElse
            useResourcesJar
    }

    private def underLrauvApplicationWorkspace: Boolean = {
        isDirectory(s"$rootDir/Missions")
    }

    /**
     * Uses the same Missions-subdirectory test as base resource selection, but falls back to the
     * root itself rather than to another candidate.
     */
    def getMissionDirForInsertFileCompletions: String = {
        val missionsSubdir = s"$rootDir/Missions"

        if (isDirectory(missionsSubdir)) missionsSubdir else rootDir
    }

    private def isDirectory(dir: String): Boolean = new File(dir).isDirectory

    def getLocationForQID(qid: QID): Option[Location] = {

        scribe.debug(s"getLocationForQID: $qid  tethysl.getLrauvDir=${tethysl.getLrauvDir}")

        def tryUniversal(lrauv: String): Option[Location] = {
            val uri = s"$lrauv/Source/data/UniversalURI.cpp"
            tethysl.baseInfo.universalMan.universalObject(qid.id).map { uo =>
                val posLine = uo.posLine.getOrElse(1)
                val (line, character) = (posLine - 1, 1)
                Location(uri, Range(Position(line, character), Position(line, character)))
            }
        }

        def tryElementUri(lrauv: String): Option[Location] = {
            tethysl.baseInfo.elementUriMan.getElementURI(qid).flatMap { eu =>
                scribe.debug(s"eu = $eu")
                val moduleName = qid.prefix
                val moduleDir = s"${moduleName.toLowerCase}Module"

                // The first group takes everything before the first dot, so an id of Comp.elem.x
                // gives component Comp and element elem.x; an id with no dot yields None.
                val regex = "([^.]*)\\.(.*)".r
                qid.id match {
                    case regex(component, element) =>
                        // For prefix Foo and component Comp this is
                        // $lrauv/Source/fooModule/CompIF.h.
                        val uri = s"$lrauv/Source/$moduleDir/${component}IF.h"
                        scribe.debug(s"qid uri location: $uri  element=`$element`")
                        val (line, character) = (eu.position.line - 1, eu.position.col - 1)
                        Some(Location(uri, Range(Position(line, character), Position(line, character))))

                    case _ => None
                }
            }
        }

        // Yields None when the core has no lrauv directory, whichever lookup the prefix would
        // choose.
        tethysl.getLrauvDir.flatMap { lrauv =>
            if (qid.prefix == "Universal")
                tryUniversal(lrauv)
            else
                tryElementUri(lrauv)
        }
    }

    def getLocationForBehavior(
        behaviorId: String,
        settingIdOpt: Option[String] = None,
        onlyProperLrauv: Boolean = false
    ): Option[Location] = {
        // With onlyProperLrauv, only a root that has a Missions subdirectory is used, and the
        // core's lrauv directory is ignored.
        val lrauvDirOpt = if (onlyProperLrauv) {
            if (underLrauvApplicationWorkspace) Some(rootDir) else None
        }
        else tethysl.getLrauvDir
        lrauvDirOpt.flatMap { lrauv =>
            // The -1 limit keeps trailing empty parts, so Foo: still matches two elements with an
            // empty behavior name, while A:B:C or a string without a colon gives None.
            behaviorId.split(":", -1) match {
                case Array(moduleName, behaviorName) =>
                    val moduleDir = moduleName.toLowerCase + "Module"
                    // Foo:Bar resolves to $lrauv/Source/fooModule/BarIF.h.
                    val uri = s"$lrauv/Source/$moduleDir/${behaviorName}IF.h"
                    scribe.debug(s"behavior uri location: $uri")

                    val range = getRange(behaviorId, settingIdOpt)

                    Some(Location(uri, range))

                case _ => None
            }
        }
    }

    /**
     * Falls back to the start of the file, (0,0), when the behavior is unresolved, no setting is
     * given, or no element URI has the setting's name.
     */
    private def getRange(behaviorId: String, settingIdOpt: Option[String] = None): Range = {
        val (line, character) = tethysl.tethysDefs.getResolvedBehavior(behaviorId) match {
            case Some(resolvedBehavior) =>
                settingIdOpt match {
                    case Some(settingId) =>
                        // The pattern is greedy, so everything up to the last dot goes: A:B.c.d
                        // becomes d.
                        val simpleSettingId = settingId.replaceFirst("^.*\\.", "")  // settingId should start with known behaviorId prefix
                        scribe.debug(s"settingId=$settingId simpleSettingId=$simpleSettingId")
                        resolvedBehavior.elementUris.find(_.name == simpleSettingId) match {
                            case Some(elementUri) =>
                                (elementUri.position.line -1, elementUri.position.col -1)

                            case None => (0,0)
                        }
                    case None => (0,0)
                }
            case None => (0,0)
        }

        Range(Position(line, character), Position(line, character))
    }

    def getLocationForUnit(p: P): Option[Location] = {
        tethysl.getLrauvDir.map { lrauv =>
            val uri = s"$lrauv/Source/units/Units.cpp"

            val (line, character) = (p.line - 1, p.col - 1)
            Location(uri, Range(Position(line, character), Position(line, character)))
        }
    }

    /**
     * Compile tethys-like source.
     *
     * @param source
     *   tethys-like source
     * @param sourceUri
     *   uri for the source being compiled
     * @param version
     *   document version
     * @param onlySyntax
     *   if true, no diagnostic is published
     * @return
     *   the source and its compile result
     */
    def compile(source: String, sourceUri: String, version: Int, onlySyntax: Boolean = false): TLCompileResult = {
        val rootPath      = Paths.get(new URI(rootUri))
        val sourcePath    = Paths.get(new URI(sourceUri))
        // A source outside the root gives a relative path that starts with .., which is then
        // passed to TethysLSource as the relative name.
        val sourceRelPath = rootPath.relativize(sourcePath)
        scribe.debug(s"""compile:
             |     sourceUri=$sourceUri
             |      rootPath=$rootPath
             |    sourcePath=$sourcePath
             | sourceRelPath=$sourceRelPath
             |""".stripMargin)

        val tethyslSource = TethysLSource(
          source,
          sourceRelPath.toString,
          Some(RootUriAndSourceUri(rootPath.toString, sourcePath.toString))
        )

        scribe.debug(s"compiling ...")
        // Reads rootUri above and tethysl here, so createTethysLCore must have run.
        val compileResult = tethysl.compile(tethyslSource)
        
        if (!onlySyntax) {
            // Don't publish diagnostic if only_syntax in effect
            compileResult match {
                case f: CompileResultFailure =>
                    val d = createDiagnostic(f)
                    // A failure publishes exactly one diagnostic, tagged with the document version
                    // given by the caller.
                    TLClient.publishDiagnostic(sourceUri, version, d)
                case _: CompileResultSuccess =>
                    scribe.debug(s"compiled Ok!")
                    // A success calls publishDiagnostic with no diagnostic; result types other
                    // than these two publish nothing.
                    TLClient.publishDiagnostic(sourceUri, version)
                case _ =>
            }
        }
        TLCompileResult(tethyslSource, compileResult)
    }

    private def addPeriod(s: String): String = {
        if s.endsWith(".") then s else s + "."
    }

    private def createDiagnostic(f: CompileResultFailure): Diagnostic = {
        val line     = f.position.line
        // On an empty line the 1-based column is 0; the range then starts at character 0.
        val col      = math.max(1, f.position.col)
        // Fields are trimmed so that whitespace-only parts count as empty and add no line.
        val found    = f.found.trim
        val msg      = f.msg.trim
        val expected = f.expected.trim
        val out      = ArrayBuffer[String]()
        if (found.nonEmpty) {
            if (f.isSyntax) {
                out += s"Found: $found"
            } else {
                out += addPeriod(found)
            }
        }
        if (expected.nonEmpty) {
            if (f.isSyntax) {
                out += s"Expected: $expected"
            } else {
                out += s"Expected: ${addPeriod(expected)}"
            }
        }

        if (!f.isSyntax && msg.nonEmpty) {
            // For semantic failures the message is skipped when it only repeats the found text
            // already added.
            if (msg != found) {
                out += s"msg = $msg"
            }
        }

        if (f.expectedList.nonEmpty) {
            out += "One of the following is possible:"
            // Each alternative goes on its own line, indented by two spaces.
            out += f.expectedList.mkString("  ", "\n  ", "")
        }

        val posStart = Position(line - 1, col - 1)
        val posEnd   = Position(line - 1, col - 1 + math.max(1, f.lexeme.length))
        val range    = Range(posStart, posEnd)
        val d        = Diagnostic(range, out.mkString("\n"))
        d.setSeverity(DiagnosticSeverity.Error)
        d.setSource("TethysL")
        d

    }

}

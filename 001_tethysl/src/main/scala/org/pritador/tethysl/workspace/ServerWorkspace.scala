/*
 * Serves mission scripts stored as files under a missions directory, optionally adding .xml
 * scripts from a second base directory, through a workspace API that returns futures. The first
 * lookup scans both trees into one map keyed by each file's path relative to its base directory.
 * Saves, deletes and single loads then patch that map instead of rescanning. Each path built from
 * a caller's name first passes through inMissionsDir, which throws before any file access if the
 * path resolves outside the missions directory. Blocking file work runs on the global execution
 * context.
 */
package org.pritador.tethysl.workspace

import java.io.File
import java.nio.charset.{ MalformedInputException, StandardCharsets }
import java.nio.file.{ Files, Path, Paths }

import org.pritador.tethysl.core.dsl.MissionScript
import org.pritador.tethysl.shared.utl

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.control.NonFatal
import scribe._
import org.pritador.tethysl.sutl

case class ServerWorkspace(missionsDir: String, xmlbaseDirOpt: Option[String] = None) 
    extends Workspace {
      
  debug(s"ServerWorkspace: missionsDir=`$missionsDir`")
  override val `type` = "ServerWorkspace"
  
  override def detailsSummary: String = "Shared"
  override def details: Map[String, Detail] = Map("Type" -> Detail("Shared"))
  
  override def listAllFileEntriesCached(): Future[Set[String]] = {
    getMissions.map(_.keySet)
  }
  
  override def listDirectory(dirName: String): Future[Seq[FileBase]] = Future {
    val dir = inMissionsDir(Paths.get(s"$missionsDir/$dirName")).toFile
    // listFiles returns null when the path is not a readable directory; wrapping it in Option
    // gives an empty listing instead of a NullPointerException.
    val list = Option(dir.listFiles).getOrElse(Array.empty[File]).filter(f => (f.isDirectory || f.isFile) && !f.isHidden)
    list.map(file => FileBase(file.getName, file.isDirectory))
  }
  
  override def getMission(name: String): Option[MissionScript] = {
    // The second lookup lets a bare name such as "a.tethysl" also find a cache key of
    // "Missions/a.tethysl".
    getMissionsIfNotAlready.get(name)
      .orElse(getMissionsIfNotAlready.get(s"Missions/$name"))
  }
  
  private def getMissionsIfNotAlready: Map[String, MissionScript] = synchronized {
    // Scans the disk once on first use. Later calls return the cached map until a save, delete or
    // load changes it. The futures run on a thread pool, so every use of the cache holds this
    // workspace's lock.
    missionsOpt.getOrElse {
      val missions = doGetMissions
      missionsOpt = Some(missions)
      missions
    }
  }
  
  override def loadMission(name: String): Future[Option[MissionScript]] = Future {
    getMission(name)
  }
  
  override def saveMission(script: MissionScript): Future[String] = Future {
    println(s"${getClass.getName} saveMission ${script.name}")
    doSaveMission(script.name, script.contents)
  }
  
  override def createDirectory(name: String): Future[String] = Future {
    val dirPath = inMissionsDir(Paths.get(missionsDir, name))
    if (dirPath.toFile.isDirectory)
      s"$name: directory exists"
    else {
      println(s"creating directory $dirPath")
      Files.createDirectories(dirPath)
      s"$name: directory created"
    }
  }
  
  def doSaveMission(filename: String, contents: String): String = {
    val name = utl.addExtension(filename, ".tethysl")
    val missionPath = inMissionsDir(Paths.get(missionsDir, name))
    Files.createDirectories(missionPath.getParent)
    // The file is written before the cache is touched. If no scan has happened yet, missionsOpt
    // stays None, and the first scan reads the new file from disk.
    val savedPath = Files.write(missionPath, contents.getBytes(StandardCharsets.UTF_8))
    synchronized {
      missionsOpt = missionsOpt.map { missions =>
        missions.updated(name, MissionScript(name, contents))
      }
    }
    s"Mission saved: $savedPath (${contents.length} chars)"
  }

  override def deleteMission(name: String): Future[String] = Future {
    println(s"${getClass.getName} deleteMission $name")
    doDeleteMission(name)
  }

  def doDeleteMission(filename: String): String = {
    val name = utl.addExtension(filename, ".tethysl")
    val missionPath = inMissionsDir(Paths.get(missionsDir, name))
    // Files.delete throws if the file is missing, so the cache is left unchanged and the returned
    // future fails.
    Files.delete(missionPath)
    synchronized { missionsOpt = missionsOpt.map(_ - name) }
    s"Mission deleted: $filename"
  }

  def getMissions: Future[Map[String, MissionScript]] =
    Future(getMissionsIfNotAlready)

  def doGetMissions: Map[String, MissionScript] = {
    // *.tethysl
    val tethysls = getMissionScripts(missionsDir, ".tethysl")
    var missions = tethysls.map { ms =>
      ms.name -> ms
    }.toMap
    xmlbaseDirOpt.foreach { xmlbaseDir =>
      // A missing xml directory is skipped silently. missionsDir gets no such check, so if it is
      // absent, listFiles returns null and the scan throws.
      if (Files.isDirectory(Paths.get(xmlbaseDir))) {
        val xmls = getMissionScripts(xmlbaseDir, ".xml")
        for (ms <- xmls) {
          missions = missions.updated(ms.name, ms)
        }
      }
    }

    missions
  }

  // recursively collects the files with the given extension under baseDir
  private def getMissionScripts(baseDir: String, extension: String): Seq[MissionScript] = {
    var missions = List.empty[MissionScript]
    def traverse(prefix: String = ""): Unit = {
      val dir = Paths.get(baseDir + "/" + prefix).toFile
      val files = dir.listFiles.filter(f => {
        f.isFile && f.getName.endsWith(extension)
      })
      for (f <- files) {
        // Names are the prefix plus the file name, so baseDir/sub/x.tethysl becomes
        // "sub/x.tethysl". These are the same relative keys that saves and deletes use.
        val name = prefix + f.getName
        try {
          val contents = sutl.loadFile(f)
          val script = MissionScript(name, contents)
          missions = script :: missions
        }
        catch {
          // Only charset failures are caught, and that file is left out of the map. Any other read
          // error propagates and fails the whole scan.
          case e: MalformedInputException => println(s"charset exception reading $f: " + e.getMessage)
        }
      }
      val dirs = dir.listFiles.filter(d => {
        // Directories whose names start with a dot are not descended into, but dot-prefixed files
        // are not filtered out.
        d.isDirectory && !d.getName.startsWith(".")
      })
      for (d <- dirs) {
        val dirname = prefix + d.getName + "/"
        traverse(dirname)
      }
    }
    traverse()
    missions
  }
  
  def loadMissionScript(name: String): Option[MissionScript] = {
    println(s"loadMissionScript: name=$name")
    val file = new File(missionsDir, name)
    try {
      // The returned path is ignored. Only the exception matters here, and the NonFatal case below
      // turns it into None.
      inMissionsDir(file.toPath)
      val contents = sutl.loadFile(file)
      val missionScript = MissionScript(name, contents)
      synchronized { missionsOpt = missionsOpt.map(_.updated(name, missionScript)) }
      Some(missionScript)
    }
    catch {
      case e: MalformedInputException => println(s"charset exception reading $file: " + e.getMessage)
        None
      case NonFatal(e) => println(s"Exception reading $file: " + e.getMessage)
        None
    }
  }
  
  private def inMissionsDir(path: Path): Path = {
    val base = Paths.get(missionsDir).toAbsolutePath.normalize
    // normalize removes "..", so "missions/../x" is compared as "x" and rejected. Path.startsWith
    // compares whole name elements, so "missions2" does not match a base of "missions".
    if (!path.toAbsolutePath.normalize.startsWith(base))
      throw new IllegalArgumentException(s"Path outside of missions directory: $path")
    path
  }

  // cache of mission script files
  private var missionsOpt: Option[Map[String, MissionScript]] = None
}

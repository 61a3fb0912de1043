package org.pritador.tethysl

import org.pritador.tethysl.core.dsl.TethysLSource

import java.io.{File, FileNotFoundException}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

object sutl:

  /**
   * @param filename A file name.
   * @param baseDir A directory path.
   * @return If filename begins with one or more dots (`.`) or slashes (`/`), file is returned as is
   *         (relative to the current working directory).  Otherwise, the file is relative to the given directory.
   */
  def getFile(filename: String, baseDir: File): File =
    // Names starting with `.` or `/` ignore baseDir. With baseDir `m`, `a.tethysl` gives
    // `m/a.tethysl`, but `./a.tethysl` stays relative to the working directory.
    if filename.matches("""^[./].*""") then File(filename) else File(baseDir, filename)

  /**
   * @param f A readable text file.
   * @return [[Some]] [[TethysLSource]] if the file is found and readable,
   *         otherwise [[None]] .
   * @see [[getFile]]
   */
  def loadTethysL(f: File): Option[TethysLSource] = loadSource(f).map(TethysLSource(_, f.getPath))

  /**
   * @param f A readable text file.
   * @return [[Some]] [[String]] with leading and trailing whitespace removed if the file
   *         is found and readable, otherwise [[None]] .
   */
  def loadSource(f: File): Option[String] =
    // Only a missing file yields None; other read errors propagate.
    try Some(loadFile(f).trim)
    catch
      case _: FileNotFoundException => None

  def loadFile(f: File): String =
    val source = scala.io.Source.fromFile(f)
    try source.mkString finally source.close()

  def stringToFile(s: String, f: File): Unit =
    Files.write(f.toPath, s.getBytes(StandardCharsets.UTF_8))

  def traverseMissionDir(baseDir: String,
                         fileExt: String = ".tethysl",
                         selectName: File => Boolean = (_: File) => true)
                        (p: String => Unit): Unit =
    
    // prefix is empty at the root, otherwise a relative path ending in `/`, so p receives names
    // like `sub/x.tethysl`.
    def traverse(prefix: String): Unit =
      val dir = Paths.get(s"$baseDir/$prefix").toFile
      // listFiles gives null for a missing folder, which is listed as empty
      val listing = Option(dir.listFiles).getOrElse(Array.empty[File])

      // Subdirectories are walked before this directory's files, each sorted by name; selectName
      // also filters directories, so rejecting one skips its whole subtree.
      listing
        .filter { file => file.isDirectory && selectName(file) }
        .sortBy(_.getName)
        .foreach { d => traverse(s"$prefix${d.getName}/") }

      listing
        .filter { file => file.isFile && file.getName.endsWith(fileExt) && selectName(file) }
        .sortBy(_.getName)
        .foreach { f => p(prefix + f.getName) }

    end traverse

    traverse("")

  end traverseMissionDir

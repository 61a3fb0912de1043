/*
 * Keeps a process-wide, in-memory model of a directory tree: a set of directory paths plus a
 * file-entry list for each directory, with "" as the root. init loads the model from a serialized
 * string or starts from a root-only default, and serialize writes it back as indented JSON through
 * circe. The query methods turn the model into FileBase listings. The mutators replace the
 * immutable RootDir with updated copies, and the public ones then assert that every key in
 * dirContents is also in directories. init must run first, because rootDir is null until then.
 */
package org.pritador.tethysl.shared

import org.pritador.tethysl.workspace
import org.pritador.tethysl.workspace.FileBase

object DirMan {

  import io.circe.syntax._
  import io.circe.generic.auto._

  private val defaultRootDir = RootDir(Set(""), Map.empty)
  private var rootDirOpt: Option[RootDir] = None
  /**
   * Null until init runs; rootDirOpt only records whether init has run.
   */
  private var rootDir: RootDir = _

  def init(serialized: Option[String] = None): Unit = {
    import org.pritador.tethysl.bb.readr._

    // With None, the root-only default is used; calling init again replaces the whole tree.
    this.rootDir = serialized.map(str => readRootDir(str))
                        .getOrElse(
      defaultRootDir
    )
    this.rootDirOpt = Some(rootDir)
  }

  def inited: Boolean = rootDirOpt.nonEmpty

  def serialize: String = {
    this.rootDir.asJson.spaces2
  }

  override def toString(): String = {
     rootDir.directories.toList.sorted.map{
       dir => {
         // The root "" prints as "/"; "a" prints as "/a/", and its entries are indented by three
         // spaces to match that width.
         val dirPrefix = if (dir.isEmpty) "/" else s"/$dir/"
         val spaces = " "*(dirPrefix.length)
         rootDir.dirContents.get(dir) match {
           // A directory with no dirContents key prints a "--" placeholder line.
           case None => dirPrefix + "\n" + spaces + "--\n"
           case Some(files) => dirPrefix + "\n" + files.map(fileEntry => s"$spaces+-- ${fileEntry.name}\n").mkString
         }
        }
     }.mkString
  }

  def listAllFileEntries(): Set[String] = {
    val ll = rootDir.dirContents.map { case (dir, fileEntries) =>
      // Each path is joined with "/" and has no leading slash, so files in the root appear by
      // their bare name.
      fileEntries.map( fe => if (dir.isEmpty) fe.name else s"$dir/${fe.name}")
    }
    ll.flatten.toSet

  }

  private def allDirectories: Set[String] = rootDir.directories

  def listFileEntries(path: String): Option[List[FileEntry]] = {
    // An unknown directory gives None, while a known but empty one gives Some(Nil).
    rootDir.dirContents.get(path)
  }

  def listAllEntries(dirName: String): Option[List[FileBase]] = {
    val fileEntries: Option[List[FileBase]] =
      listFileEntries(dirName)
        .map{
          l => l.map(x => x.toFileBase(dirName))
        }
    val dirEntries = {
      // direct subdirectories of dirName
      val dirs: Set[String] = allDirectories.filter{
        // For dirName "a", the path "a/b" is kept but "a/b/c" is not; for the root, only paths
        // without "/" are kept, and the root itself is skipped.
        path =>
          path.nonEmpty  &&
            (if (dirName.isEmpty) {
              !path.contains("/")
            } else {
              path.startsWith(dirName +"/") &&
                !path.substring(dirName.length + 1).contains("/")
            })
      }
      if (dirs.nonEmpty) Some(dirs.map{dir =>
        new FileBase(dir, true)
      })
      else None
    }

    // None only when dirName has neither a file list nor a subdirectory.
    if (!fileEntries.isDefined && !dirEntries.isDefined) None
    else Some(fileEntries.getOrElse(List.empty[FileBase]) ++ dirEntries.getOrElse(List.empty[FileBase]))
  }

  def setList(dirName: String, list: List[FileBase]): Unit = {
    // The file list is replaced outright, but directories are only ever added here, never removed.
    val (dirs, files) = list.partition(_.isDir)
    val fileEntries = files.map{fb =>
      val (dir, simpleName) = utl.splitParentPath(fb.name)
      // Each file name must be a full path whose parent is dirName.
      assert(dir == dirName, s"$dir == $dirName")
      FileEntry(simpleName)
    }
    setFileEntries(dirName, fileEntries)
    dirs.foreach{dir =>
      rootDir = rootDir.copy(directories = rootDir.directories + dir.name)
    }
    checkInvariant()
  }

  /**
   * @param path path to the directory in the fs layout
   * @return true if the directory did not exists
   */
  def addDirectory(path: String): Boolean = {
    assert(path.trim.nonEmpty)
    // The path is added even if it already exists; existing contents are kept, and the method
    // returns false.
    rootDir = rootDir.copy(directories = rootDir.directories + path)
    val res = rootDir.dirContents.get(path) match {
      case None =>
        rootDir = rootDir.copy(dirContents = rootDir.dirContents.updated(path, List.empty))
        true
      case Some(_) => false
    }
    checkInvariant()
    res
  }

  def addFile(path: String): Unit = {
    assert(path.trim.nonEmpty)
    val (dirName, simpleName) = utl.splitParentPath(path)
    addEntry(dirName, FileEntry(simpleName))
  }
  private def addEntry(path: String, newEntry: FileEntry): Unit = {
    val list = listFileEntries(path).getOrElse(List.empty)
    rootDir = rootDir.copy(directories = rootDir.directories + path)
    // The new entry goes to the head and any entry with the same name is dropped, so adding a file
    // again moves it to the front without duplicating it.
    val newList: List[FileEntry] = newEntry :: list.filterNot(_.name == newEntry.name)
    rootDir = rootDir.copy(dirContents = rootDir.dirContents.updated(path, newList))
    checkInvariant()
  }

  def getFile(path: String): Option[FileEntry] = {
    assert(path.trim.nonEmpty)
    val (dirName, simpleName) = utl.splitParentPath(path)
    listFileEntries(dirName)
      .flatMap(list => list.find(_.name == simpleName))
  }

  def removeDirectory(path: String): Unit = {
    assert(path.trim.nonEmpty)
    // Only the exact path is removed; subdirectories such as path/x stay.
    rootDir = rootDir.copy(directories = rootDir.directories - path,
      dirContents = rootDir.dirContents - path)
    checkInvariant()
  }

  def removeFile(path: String): Unit = {
    assert(path.trim.nonEmpty)
    val (parentPath, simple) = utl.splitParentPath(path)
    val list:List[FileEntry] = listFileEntries(parentPath).getOrElse(List.empty)
    val newList = list.filterNot(_.name == simple)
    // The parent gets a list entry even when the file was never present.
    rootDir = rootDir.copy(directories  = rootDir.directories + parentPath,
      dirContents = rootDir.dirContents.updated(parentPath, newList))
    checkInvariant()
  }

  private def setFileEntries(path: String, newList: List[FileEntry]): Unit = {
    // No invariant check here; setList runs it after calling this.
    rootDir = rootDir.copy(directories = rootDir.directories + path,
      dirContents = rootDir.dirContents.updated(path, newList))
  }

  private def checkInvariant(): Unit = {
    val keys = rootDir.dirContents.keySet
    val dirs = rootDir.directories
    assert( keys.subsetOf(dirs), s"keys=$keys subsetOf dirs=$dirs")
  }

}

case class FileEntry(name: String) {
  // Names must be a single path component.
  assert(!name.contains('/'))
  def toFileBase(parentDir: String): FileBase = {
    workspace.FileBase(if (parentDir.isEmpty) name else s"$parentDir/$name", false)
  }
}

case class RootDir(directories: Set[String], dirContents: Map[String, List[FileEntry]  ] )

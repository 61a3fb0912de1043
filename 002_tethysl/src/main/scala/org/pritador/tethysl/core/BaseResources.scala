/*
 * Reads and writes text resources under a base directory given as a path string. loadResource
 * returns Left with a message when the file is missing rather than throwing, and saveResource
 * creates parent directories before writing. BaseResourcesInternal fixes the directory to a path
 * relative to the working directory.
 */
package org.pritador.tethysl.core

import java.io.File

trait BaseResources {

  val lrauvDir: String

  def loadResource(filename: String): Either[String, String]

  def saveResource(content: String, filename: String): Unit

}

class BaseResourcesDir(val lrauvDir: String) extends BaseResources {

  override def loadResource(filename: String): Either[String, String] = {
    val file = new File(s"$lrauvDir/$filename")
    if (file.exists()) Right(cutil.loadFile(s"$lrauvDir/$filename"))
    else Left(s"Resource not found: $file")
  }

  override def saveResource(content: String, filename: String): Unit = {
    val file = new File(s"$lrauvDir/$filename")
    // Missing parent directories are created so a nested name such as json/x.json can be written
    // into a fresh tree.
    file.getParentFile.mkdirs()
    cutil.stringToFile(content, file)
    scribe.debug(s"saved $file")
  }

  override def toString: String = s"BaseResourcesDir($lrauvDir)"

}

/**
  * @note [[org.pritador.tethysl.core.CaptureLrauvResources]] generates base resources and puts them into
  *       directory `002_tethysl/src/main/resources/lrauvapp` (relative to the working directory, the project root).
  */
object BaseResourcesInternal extends BaseResourcesDir("002_tethysl/src/main/resources/lrauvapp") {

  override def toString: String = "BaseResourcesInternal"

}

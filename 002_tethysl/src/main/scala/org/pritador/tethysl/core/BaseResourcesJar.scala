package org.pritador.tethysl.core

import scala.io.Source
import scala.util.control.NonFatal

/**
  * Base resources loaded from the classpath.
  */
object BaseResourcesJar extends BaseResources {

  override val lrauvDir: String = "lrauvapp"

  // Module names can be obtained from files in captured dir, but a jar file does not know them.
  // Hence they are saved at capture time in `json/moduleNames.txt`.
  def getModuleNames: List[String] = {
    val file = "json/moduleNames.txt"
    loadResource(file) match {
      // The -1 limit keeps trailing empty pieces, and the filter then drops them. So the final
      // newline written at capture time adds no name.
      case Right(str) => str.split("\n", -1).toList.map(_.trim).filter(_.nonEmpty)
      case Left(error) => // unexpected
        scribe.warn(s"unexpected: $error")
        List.empty[String]
    }
  }

  /**
    * @param filename relative to `lrauvapp` dir, e.g. `json/foo-bar.json`
    * @return Right(content); exits the program if the resource cannot be loaded
    */
  override def loadResource(filename: String): Either[String, String] = {
    // The return type is Nothing, so it fits either match branch. Because it exits with status 1,
    // this method never actually returns Left.
    def unexpected(msg: String): Nothing = {
      scribe.error(s"Unexpected: $msg -- Please report this bug.")
      sys.exit(1)
    }

    val file = lrauvDir + "/" + filename
    try {
      // A null result and any non-fatal exception while reading both end the program.
      Option(Source.fromResource(file)) match {
        case Some(bs) => Right(try bs.mkString finally bs.close())
        case None =>
          unexpected(s"Resource not found: `$file`")
      }
    } catch {
      case NonFatal(e2) => unexpected(s"Cannot load resource: `$file`. Exception: '$e2'")
    }
  }

  /**
   * Classpath resources are read-only here, so any call throws.
   */
  override def saveResource(content: String, filename: String): Unit = throw new AssertionError("should not be called")

  override def toString: String = "BaseResourcesJar"

}

/*
 * Checks XML with XmlValidator.validateScript, either from a file or from a string. Any non-fatal
 * failure becomes an error message, prefixed with line:col when the failure is a
 * SAXParseException. validateAll walks a directory tree depth-first in name order and validates
 * every visible .xml file through validateFile. It prints a progress mark per file, then a summary
 * and the collected error messages. Failures whose message mentions BehaviorScripts are counted as
 * skipped rather than invalid.
 */
package org.pritador.tethysl.core.xml

import java.io.File
import java.nio.file.Paths
import scala.util.control.NonFatal
import org.xml.sax.SAXParseException
import org.pritador.tethysl.core.cutil
import scala.collection.mutable.ListBuffer

object validateXml {

  private val markValid = "✅"
  private val markInvalid = "🚫"
  private val markSkipped = "😶"

  /**
   * Try to validate file as XML Mate mission, using XmlValidator.validateScript() method.
   * Possible errors and exceptions:
   *    - `FileNotFoundException` : if file cannot be read
   *    - `org.xml.sax.SAXParseException` : if file is not valid XML
   * @param xmlFile file to validate
   * @param printST whether to print the error and its stack trace
   * @return None if valid; Some(error message) if invalid
   */
  def validateFile(xmlFile: File, printST: Boolean = false): Option[String] = {
    // An unreadable file throws here, outside the try, so the caller gets an exception instead of
    // Some(message).
    if (!xmlFile.canRead()) throw new java.io.FileNotFoundException(xmlFile.getPath())
    try {
      XmlValidator.validateScript(xmlFile)
      None
    }
    catch { case NonFatal(e) =>
      val msg = e.getMessage()
      // For errors other than SAXParseException the position is empty, so the returned message
      // starts with ": ".
      val position = e match {
        case e: SAXParseException => s"${e.getLineNumber}:${e.getColumnNumber}"
        case _ => ""
      }
      if (printST) {
        val filename = xmlFile.getName()
        cutil.printlnRed(s"\n$filename$position: $msg")
        e.printStackTrace()  
      }
      Some(s"$position: $msg")
    }
  }

  def validateString(xml: String, printST: Boolean = false): Option[String] = {
    try {
      XmlValidator.validateScript(xml)
      None
    }
    catch { case NonFatal(e) =>
      val msg = e.getMessage()
      val position = e match {
        case e: SAXParseException => s"${e.getLineNumber}:${e.getColumnNumber}"
        case _ => ""
      }
      if (printST) {
        cutil.printlnRed(s"\n$position: $msg")
        e.printStackTrace()  
      }
      // Unlike validateFile, the message is labelled "Position:" and the error text goes on its
      // own line.
      Some(s"Position: $position:\n$msg")
    }
  }

  def validateAll(baseDir: String, showProgress: Boolean = true): Unit = {
    var total, valid, skipped = 0
    val invalid = ListBuffer.empty[String]

    def traverseXml(prefix: String): Unit = {
      val dir = Paths.get(baseDir + "/" + prefix).toFile()
      // listFiles returns null when the path is not a readable directory, and that case is treated
      // as an empty listing.
      val listing = Option(dir.listFiles()).getOrElse(Array.empty[File])
      // process .xml files
      val files = listing.filter(f => f.isFile() && f.getName().matches("[^.].*\\.xml$")).sortBy(f => f.getName())
      for (f <- files) {
        val xmlName = prefix + f.getName()
        total += 1
        val xmlFile = new File(baseDir, xmlName)
        validateFile(xmlFile) match {
          case None =>
            valid += 1
            if (showProgress) print(markValid)
          case Some(errorMsg) =>
            // Whether a file is skipped depends only on the text of the error message.
            if (errorMsg.contains("BehaviorScripts")) {
              if (showProgress) print(markSkipped)
              skipped += 1
            }
            else {
              if (showProgress) print(markInvalid)
              invalid += (s"--- $xmlName\n$errorMsg")
            }
        }
        // The progress marks use print without a newline, so flushing makes each mark appear as
        // soon as its file is checked.
        Console.out.flush()
      }
      // descend into directories
      val dirs = listing.filter(d => d.isDirectory() && d.getName().matches("[^.].*")).sortBy(d => d.getName())
      for (d <- dirs) {
        traverseXml(prefix + d.getName() + "/")
      }
    }
    traverseXml("") // start at baseDir

    var summary = s"==> Total checked: $total   Valid: $valid $markValid   Invalid: ${invalid.length} $markInvalid"
    if (skipped > 0) summary += s"   (Skipped: $skipped $markSkipped, related with BehaviorScripts)"
    println("\n\n" + summary)

    if (invalid.nonEmpty) println(s"\nInvalid files:")
    invalid.foreach { errorMsg => println("\n" + errorMsg) }

    // With more than five invalid entries, the summary is printed again after them so it stays
    // visible.
    if (invalid.length > 5) println("\n" + summary + "\n")
  }

}

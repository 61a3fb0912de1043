/*
 * Validates XML mission scripts with XmlValidator, either one named script or every script under a
 * base directory. main turns the arguments into Opts, then calls validateFile for a single file or
 * validateAll for the whole tree. validateFile and validateString catch non-fatal validator errors
 * and return them as an optional position-and-message string. validateAll walks the directories
 * recursively, prints one mark per file and ends with totals, counting errors that mention
 * BehaviorScripts as skipped. The --strict option sets a global flag on XmlValidator while
 * arguments are parsed, so it takes effect before any validation.
 */
package org.pritador.tethysl.xml

import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.server.LrauvCfg
import org.pritador.tethysl.core.xml.XmlValidator
import org.pritador.tethysl.shared.utl.printlnRed
import org.xml.sax.SAXParseException

import java.io.{File, FileNotFoundException}
import java.nio.file._
import scala.annotation.tailrec
import scala.util.control.NonFatal

// Examples:
// validateXml Science/smear_sampling
// validateXml --all
// validateXml --strict  Science/smear_sampling
object validateXml {

  /**
   * Read once, when the object is first initialised; it supplies the default baseDir and the usage
   * text.
   */
  private val lrauv: LrauvCfg = cfg.lrauv.get

  case class Opts(baseDir: String = lrauv.clones.mission, all: Boolean = false, filename: Option[String] = None)

  private def getOpts(args: Array[String]): Either[String, Opts] = {

    @tailrec
    def traverse(list: List[String], opts: Opts): Either[String, Opts] = list match {
      case "--strict" :: rest                =>
        // This sets shared state on XmlValidator rather than a field of Opts, so it affects every
        // later validation in the process.
        XmlValidator.predeterminedStrictValidation = true
        traverse(rest, opts)
      case "--baseDir" :: dir :: rest        => traverse(rest, opts.copy(baseDir = dir))
      case "--all" :: rest                   => traverse(rest, opts.copy(all = true))
      case head :: Nil                       => Right(opts.copy(filename = Some(head)))
      case head :: _ => Left(s"missing argument or unknown option: $head")
      case _ => Right(opts)
    }

    traverse(args.toList, Opts())

  }

  def main(args: Array[String]): Unit = {

    getOpts(args).map { opts =>

      // --all wins over a given filename.
      if (opts.all) {
        validateAll(opts.baseDir)
      }
      else if (opts.filename.nonEmpty) {
        val xmlName = opts.filename.get
        // For example, "Science/smear_sampling" becomes "Science/smear_sampling.xml" and is
        // resolved under baseDir because it does not start with a slash.
        val filename = if (xmlName.endsWith(".xml")) xmlName else s"$xmlName.xml"
        val xmlFile = if (filename.startsWith("/")) new File(filename) else new File(opts.baseDir, filename)
        try {
          validateFile(xmlFile, true)
        }
        catch {
          // Only an unreadable file reaches here; validation errors come back as Some(...) and
          // were already printed, since printST is true.
          case _: FileNotFoundException => println(s"File not found: ${xmlFile.getPath}")

        }
      }
      else {
        println(
          s"""
          |Usage:  validateXml [options]  [ --all | script-name ]
          |
          |Options:
          |   --baseDir <dir>
          |       Used for --all and for given script unless name starts with slash.
          |       Default value: ${lrauv.clones.mission}
          |   --strict
          |       Perform strict validation. Otherwise, as determined by the env var
          |       STRICT_XML_VALIDATION.
          |
          |Examples:
          |   validateXml Science/smear_sampling
          |   validateXml --all
          |""".stripMargin)
      }
    }.left.foreach(printlnRed)
  }

  /** Validate the given XML script file */
  def validateFile(xmlFile: File, printST: Boolean = false): Option[String] = {
    // Throws instead of returning Some, so callers can tell a missing file apart from an invalid
    // one.
    if (!xmlFile.canRead) throw new FileNotFoundException(xmlFile.getPath)
    try {
      XmlValidator.validateScript(xmlFile)
      None
    }
    catch {
      case NonFatal(e) =>
        val msg = e.getMessage
        // Only SAX parse errors carry a line and column; other errors leave position empty, giving
        // ": msg".
        val position = e match {
          case ee: SAXParseException => s"${ee.getLineNumber}:${ee.getColumnNumber}"
          case _ => ""
        }
        if (printST) {
          val filename = xmlFile.getName
          printlnRed(s"\n$filename:$position: $msg")
          e.printStackTrace()
        }
        // For example, "12:5: message". validateAll searches this text for "BehaviorScripts".
        Some(s"$position: $msg")
    }
  }

  /**
   * Validate xml string document.
   * @param xml xml document
   * @param printST If true, print the error and its stack trace
   * @return If valid, None. Otherwise, the error message
   */
  def validateString(xml: String, printST: Boolean = false): Option[String] = {
    try {
      XmlValidator.validateScript(xml)
      None
    }
    catch {
      case NonFatal(e) =>
        val msg = e.getMessage
        val position = e match {
          case ee: SAXParseException => s"${ee.getLineNumber}:${ee.getColumnNumber}"
          case _ => ""
        }
        if (printST) {
          printlnRed(s"\n$position: $msg")
          e.printStackTrace()
        }
        // Uses a different layout from validateFile: a "Position:" prefix, with the message on the
        // next line.
        Some(s"Position: $position:\n$msg")
    }
  }

  private val markValid = "✅"
  private val markInvalid = "\uD83D\uDEAB"
  private val markSkipped = "\uD83D\uDE36"

  /** Validate all XML files under baseDir and its subdirectories */
  def validateAll(baseDir: String, showProgress: Boolean = true): Unit = {
    var total = 0
    var valid = 0
    var skipped = 0  // BehaviorScripts related failures
    val invalid = collection.mutable.ListBuffer[String]()
    def traverseXml(prefix: String = ""): Unit = {
      val dir = Paths.get(baseDir + "/" + prefix).toFile
      // listFiles gives null for a missing folder, which is listed as empty
      val listing = Option(dir.listFiles).getOrElse(Array.empty[File])
      // Skips names starting with a dot and keeps only names ending in .xml.
      val files = listing.filter(f => f.isFile && f.getName.matches("[^.].*\\.xml$"))
      .sortBy(_.getName)
      files.foreach(f => {
        val xmlName = prefix + f.getName
        total += 1
        // prefix is relative to baseDir, so this reaches the same file that was listed.
        val xmlFile = new File(baseDir, xmlName)
        validateFile(xmlFile) match {
          case None =>
            valid += 1
            if (showProgress) print(markValid)
          case Some(errorMsg) =>
            if (errorMsg.contains("BehaviorScripts")) {   // Don't count "BehaviorScripts" errors as invalid
              if (showProgress) print(markSkipped)
              skipped += 1
            }
            else  {
              if (showProgress) print(markInvalid)
              invalid += s"--- $xmlName\n$errorMsg"
            }
        }
        // Flushes so that each mark, printed without a newline, shows up at once.
        Console.out.flush()
      })
      val dirs = listing.filter(f => f.isDirectory && f.getName.matches("[^.].*"))
        .sortBy(_.getName)
      // Files are handled before subdirectories, both sorted by name, depth-first; each level adds
      // "dir/" to prefix.
      dirs.foreach(dir => traverseXml(s"$prefix${dir.getName}/"))
    }

    traverseXml()
    var summary = s"==> Total checked: $total   Valid: $valid ${markValid}   Invalid: ${invalid.length} ${markInvalid}"
    if (skipped > 0) summary += s"   (Skipped: $skipped $markSkipped, related with BehaviorScripts)"
    println(s"\n\n$summary")
    if (invalid.nonEmpty) println("\nInvalid files:")
    invalid.foreach(errorMsg => println(s"\n$errorMsg"))
    // Repeats the summary after a long error list so that it is still visible at the end.
    if (invalid.length > 5) println(s"\n$summary\n")
  }

}

/*
 * Turns two XML strings into a readable list of their meaningful differences. Both are
 * pretty-printed the same way, optionally saved to a directory for manual inspection, and then
 * diffed by character ranges. Each changed fragment that is not just whitespace becomes one line
 * with its line:col position in the text it came from.
 */
package org.pritador.tethysl.core.xml

import org.pritador.tethysl.core.cutil
import scalalibdiff._

import java.io.File

object XmlDiffer {

  def doDiff(originalXml: String, generatedXml: String, destDirOpt: Option[File] = None): Option[String] = {
    // The non-traditional path runs XmlNormalizer first, so attributes of the main
    // Mission/Aggregate element other than Id never show up as differences.
    val prettyOriginal = xmlPrettify(originalXml, traditional=false)
    val prettyGenerated = xmlPrettify(generatedXml, traditional=false)
    
    destDirOpt.foreach { destDir =>
      destDir.mkdirs()
      val prettyOriginalFile = new File(destDir, "prettyOriginal.xml")
      val prettyGeneratedFile = new File(destDir, "prettyGenerated.xml")
      cutil.stringToFile(prettyOriginal, prettyOriginalFile)
      cutil.stringToFile(prettyGenerated, prettyGeneratedFile)
      println(s"==> prettyOriginal  written out to $prettyOriginalFile")
      println(s"==> prettyGenerated written out to $prettyGeneratedFile")
    }

    // Added ranges index into prettyGenerated and Removed ranges into prettyOriginal.
    // Whitespace-only slices are dropped, so pure reformatting yields no output line.
    val diffs = Diff(prettyOriginal, prettyGenerated).flatMap {
      case Diff.Added(start, end) => 
        val slice = prettyGenerated.slice(start, end)
        if (slice.trim().nonEmpty) {
          val position = cutil.computePositionFromIndex(prettyGenerated, start)
          Some(s"+$slice (${position.line}:${position.col})")
        }
        else None
      case Diff.Removed(start, end) => 
        val slice = prettyOriginal.slice(start, end)
        if (slice.trim().nonEmpty) {
          val position = cutil.computePositionFromIndex(prettyOriginal, start)
          Some(s"-$slice (${position.line}:${position.col})")
        }
        else None
      case _ => None
    }
    // None means that only whitespace, or nothing at all, differs.
    if (diffs.nonEmpty) {
      Some(diffs.mkString("\n"))
    }
    else None
  }
  
}

/*
 * Prettifies both XML strings (non-traditional mode), optionally writes the prettified copies to a
 * directory, and reports each added or removed span that is not blank, tagged with its line and
 * column, or None when there is no such span.
 */
package org.pritador.tethysl.xml

import org.pritador.tethysl.core.xml.xmlPrettify
import org.pritador.tethysl.shared.utl
import org.pritador.tethysl.sutl.stringToFile
import java.io.File
import scalalibdiff.Diff

object XmlDiffer:

  def doDiff(originalXml: String, generatedXml: String, destDirOpt: Option[File] = None): Option[String] =
    var prettyOriginal = xmlPrettify(originalXml, traditional = false)
    var prettyGenerated = xmlPrettify(generatedXml, traditional = false)
    destDirOpt.foreach: destDir =>
      // write out prettified xml files so they can be compared after the fact
      destDir.mkdirs()
      val prettyOriginalFile = File(destDir, "prettyOriginal.xml")
      val prettyGeneratedFile = File(destDir, "prettyGenerated.xml")
      stringToFile(prettyOriginal, prettyOriginalFile)
      stringToFile(prettyGenerated, prettyGeneratedFile)
      println(s"==> prettyOriginal  written out to $prettyOriginalFile")
      println(s"==> prettyGenerated written out to $prettyGeneratedFile")

    // we can use library scalalib-diff to solve this
    val diffs: List[String] = Diff(prettyOriginal, prettyGenerated).flatMap {
      case Diff.Added(start, end) =>
        // Added spans index into the generated text, so their positions refer to prettyGenerated.
        val slice = prettyGenerated.slice(start, end)
        // Whitespace-only spans, such as indentation changes, are dropped.
        if (slice.trim.nonEmpty)
          val position = utl.computePositionFromIndex(prettyGenerated, start)
          Some(s"+$slice (${position.line}:${position.col})")
        else
          None
      case Diff.Removed(start, end) =>
        // Removed spans index into the original, so positions here refer to prettyOriginal.
        val slice = prettyOriginal.slice(start, end)
        if (slice.trim.nonEmpty)
          val position = utl.computePositionFromIndex(prettyOriginal, start)
          Some(s"-$slice (${position.line}:${position.col})")
        else None
      // Any other diff case yields no report line.
      case _ => Option.empty
    }
    // Report lines are joined with newlines.
    if diffs.nonEmpty then Some(diffs.mkString("\n")) else None

package org.pritador.tethysl.core.xml

object XmlNormalizer {

  /**
   * Simplifies the main element of the xml content so that before/after comparisons ignore
   * the cAtTiMe part of '<Mission cAtTiMe="..." Id="...">' or '<Aggregate cAtTiMe="..." Id="...">'.
   *
   * @param xml original xml content
   * @return the xml where '<Mission|Aggregate cAtTiMe... Id="...">' fragment has been substituted to '<Mission|Aggregate Id="...">'
   */
  def apply(xml: String): String = {

    // find where '<Mission' or '<Aggregate' appear in the content
    var idx = xml.indexOf("<Mission")
    // "<Mission" wins; "<Aggregate" is searched only when no "<Mission" occurs anywhere.
    val (mainIdx, what) = if (idx >= 0) (idx, "Mission") else {
      idx = xml.indexOf("<Aggregate")
      (idx, "Aggregate")
    }

    if (mainIdx < 0) xml   // unexpected, no change
    else {
      // The search starts past the element name. For example, with mainIdx 0 and "Mission" it
      // starts at index 8.
      val endMain = xml.indexOf(">", mainIdx + 1 + what.size)
      // endMain cannot be 0 here, because the search starts after mainIdx, so this only catches a
      // missing '>'.
      if (endMain <= 0) xml // unexpected, no change
      else {
        // beginning, up to '<Mission|Aggregat'. Keep as it.
        val prefix = xml.substring(0, mainIdx)
        // between '<Mission|Aggregat' and '>'. Simplify to `<Mission>` (or extract the Id fragment)
        val main = xml.substring(mainIdx, endMain)
        // All attributes of the main element except Id are dropped, so any other attribute
        // differences vanish from comparisons. A self-closing element keeps its slash.
        val close = if (main.endsWith("/")) "/>" else ">"
        val mainSimplified: String = extractId(main) match {
          case None     => s"<${what}$close"
          case Some(id) => s"""<${what} Id="${id}"$close"""
        }
        // between after main element, keep as it (end of file)
        val suffix = xml.substring(endMain + 1)
        prefix + mainSimplified + suffix
      } 
    }
  }

  /** 
   * Extract the Id="..." fragment from the input string.
   * @param fragment a string containing the Id="..." fragment
   * @return Some("...") if found, None otherwise
   */
  private def extractId(fragment: String): Option[String] = {
    // The Id attribute itself, not one whose name only ends in "Id"
    val idx = "\\sId=\"".r.findFirstMatchIn(fragment).map(_.start + 1).getOrElse(-1)
    if (idx < 0) None
    else {
      val beg = idx + "Id=\"".size
      val end = fragment.indexOf('"', beg)
      // An Id with no closing quote yields None, and the element is reduced to its bare name.
      if (end > 0) Some(fragment.substring(beg, end))
      else None
    }
  }

}

package org.pritador.tethysl.xml

/**
 * when we compare original Tethys xml with generated Tethys xml, we have no hope of seeing the same Ids.
 * We need to treat them as unequal but basically equivalent.
 * Anywhere else? Position Id?
 */
object XmlNormalizer:

  def apply(xml: String): String =
    val idx = xml.indexOf("<Mission")
    // Mission takes precedence; Aggregate is looked for only when no Mission tag exists.
    val (mainIdx, what) = if idx >= 0 then
      (idx, "Mission")
    else
      val idx = xml.indexOf("<Aggregate")
      (idx, "Aggregate")

    if mainIdx >= 0 then
      val endMain = xml.indexOf(">", mainIdx + 1 + what.length)
      if endMain > 0 then
        val prefix = xml.substring(0, mainIdx)
        val main = xml.substring(mainIdx, endMain)
        // Only the Id attribute of the first root tag survives; `<Mission Id="M1" Version="2">`
        // becomes `<Mission Id="M1">`. A self-closing tag keeps its slash.
        val close = if main.endsWith("/") then "/>" else ">"
        val mainSimplified: String = extractId(main) match
          case Some(id) => s"<$what Id=\"$id\"$close"
          case None => s"<$what$close"
        // Skips the '>' that mainSimplified already closes with.
        val suffix = xml.substring(endMain + 1)
        prefix + mainSimplified + suffix
      else
        xml
    else
      xml

  private def extractId(fragment: String): Option[String] =
    // The Id attribute itself, not one whose name only ends in "Id"
    val idx = "\\sId=\"".r.findFirstMatchIn(fragment).map(_.start + 1).getOrElse(-1)
    if idx >= 0 then
      val beg = idx + "Id=\"".length
      val end = fragment.indexOf('\"', beg)
      if end > 0 then
        Some(fragment.substring(beg, end))
      else
        Option.empty
    else Option.empty

/*
 * Pretty-prints XML at width 100 with indent 4, optionally normalizing the main element first
 * through XmlNormalizer.
 */
package org.pritador.tethysl.core.xml

import scala.xml.XML

object xmlPrettify {
  def apply(xml: String, traditional: Boolean = true): String = {
    if (traditional) new scala.xml.PrettyPrinter(100, 4).format(XML.loadString(xml))
    else usingNew(xml)
  }

  def usingNew(xml: String): String = {
    val normXml = XmlNormalizer.apply(xml)
    val printer = new scala.xml.PrettyPrinter(100, 4)
    printer.format(XML.loadString(normXml))
  }

}

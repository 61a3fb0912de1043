package org.pritador.tethysl.core.info.lrauv.module

import java.net.URL
import scala.xml.XML

object ModuleXsdParser {

  /** The top-level `xs:element`s of the XSD of the given module, in file order */
  def parseModule(moduleName: String, url: URL): List[ModuleObject] = {
    scribe.debug(s"parseModule $moduleName: $url")
    val xml = XML.load(url)
    val elements = xml \ "element"
    elements.toList.map { e =>
      val name = (e \ "@name").text
      val ttype = (e \ "@type").text
      ModuleObject(name, ttype)
    }
  }

}

package org.pritador.tethysl.core.xml

import org.w3c.dom.ls.DOMImplementationLS
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

import java.io.File
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

/**
 * Validates mission XML against the vehicle XSDs of the local folder `schemaDir`, by default
 * `$LRAUV_APP_DIR/Xml`. The XSDs are those the document's `xsi:schemaLocation` hints name, each read
 * from the file of the same name in `schemaDir` (`https://schemas.example/Xml/Guidance.xsd` gives
 * `<schemaDir>/Guidance.xsd`), never from the network.
 * Strict validation rejects an element that a schema wildcard admits but no XSD declares (an unknown
 * behavior, setting or unit, or any element of a namespace without XSD, such as BehaviorScripts);
 * basic validation lets such elements through and checks all the rest.
 * An invalid or malformed document throws `SAXParseException`, which gives line and column.
 */
object XmlValidator {

  /** Strictness of the calls that give none; env var `STRICT_XML_VALIDATION=true` makes it strict. */
  var predeterminedStrictValidation: Boolean = sys.env.get("STRICT_XML_VALIDATION").exists(_.equalsIgnoreCase("true"))

  var schemaDir: File = new File(sys.env.getOrElse("LRAUV_APP_DIR", "."), "Xml")

  private val ls = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation.asInstanceOf[DOMImplementationLS]

  def validateScript(xmlFile: File): String = validate(new StreamSource(xmlFile), predeterminedStrictValidation)

  def validateScript(xml: String): String = validateScript(xml, predeterminedStrictValidation)

  def validateScript(xml: String, strict: Boolean): String = validate(new StreamSource(new StringReader(xml)), strict)

  private def validate(source: StreamSource, strict: Boolean): String = {
    require(schemaDir.isDirectory, s"XML schema folder not found: $schemaDir (set LRAUV_APP_DIR)")
    val validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema().newValidator()
    validator.setResourceResolver { (_, _, _, systemId, _) =>
      if (systemId == null) null
      else {
        val input = ls.createLSInput()
        input.setSystemId(new File(schemaDir, systemId.substring(systemId.lastIndexOf('/') + 1)).toURI.toString)
        input
      }
    }
    validator.setErrorHandler(new DefaultHandler {
      // cvc-complex-type.2.4.c: a strict wildcard admits the element but no XSD declares it.
      override def error(e: SAXParseException): Unit =
        if (strict || !e.getMessage.startsWith("cvc-complex-type.2.4.c")) throw e
    })
    validator.validate(source)
    s"Valid (${if (strict) "strict" else "basic"} validation)"
  }
}

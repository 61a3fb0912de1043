/*
 * Validates mission XML against the schemas in the lrauv-application Xml folder and inspects the
 * SAXParseException that XmlValidator throws. It checks the line and column for an invalid
 * document and for a malformed one, and checks that an element not declared in the schemas is
 * rejected only when strict validation is on.
 */
package org.pritador.tethysl.core.xml

import org.junit.Assert.*
import org.junit.Test
import org.xml.sax.SAXParseException

import java.io.File
import java.nio.file.Files

class XmlValidatorTest {

  // This runs for each test instance and sets a global before any validation; the path is relative
  // to the working directory.
  XmlValidator.schemaDir = new File("stubs/lrauv-application/Xml")

  /** A mission whose `body` starts on line 5, with the hint that the generators write. */
  private def mission(body: String): String =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<Mission xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="Tethys"
       |         xmlns:BehaviorScripts="Tethys/BehaviorScripts"
       |         xsi:schemaLocation="Tethys https://schemas.example/Xml/Tethys.xsd" Id="m">
       |$body
       |</Mission>
       |""".stripMargin

  private def error(xml: String): SAXParseException =
    assertThrows(classOf[SAXParseException], () => XmlValidator.validateScript(xml, false))

  private def error(file: File): SAXParseException =
    assertThrows(classOf[SAXParseException], () => XmlValidator.validateScript(file))

  @Test def invalidAndMalformedMissionsGiveLineAndColumn(): Unit = {
    val invalid = error(mission("<Timeout/>"))
    // Column 11 is just past the ten characters of "<Timeout/>", where the missing Duration
    // attribute is reported.
    assertEquals((5, 11), (invalid.getLineNumber, invalid.getColumnNumber))
    assertTrue(invalid.getMessage, invalid.getMessage.contains("Duration"))
    val malformed = error(mission("<Sequence>\n</Sequenc>"))
    assertEquals(6, malformed.getLineNumber)
  }

  @Test def onlyStrictValidationRejectsUndeclaredElements(): Unit = {
    val xml = mission("<BehaviorScripts:Run/>")
    XmlValidator.validateScript(xml, false)
    val file = Files.createTempFile("mission", ".xml")
    Files.writeString(file, xml)
    // The flag is global, so it is restored in finally, and the temporary file is deleted there
    // too.
    val saveStrict = XmlValidator.predeterminedStrictValidation
    XmlValidator.predeterminedStrictValidation = true
    try assertTrue(error(file.toFile).getMessage.contains("BehaviorScripts:Run"))
    finally { XmlValidator.predeterminedStrictValidation = saveStrict; Files.delete(file) }
  }
}

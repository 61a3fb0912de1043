/*
 * Runs validateXml.main three ways: all missions, a broken scratch file reported as
 * `file:line:column`, and an unrecognized argument rejected.
 */
package org.pritador.tethysl.xml

import org.junit.Assert._
import org.junit.Test
import org.pritador.tethysl.TethysLHome._

class validateXmlTest {
  @Test def validateXmlMain(): Unit = {
    assertTrue(run(validateXml.main, "--all").contains("Total checked: 1   Valid: 1"))
    file("broken.xml", "<Mission xmlns=\"Tethys\"><Bad/></Mission>")
    assertTrue(run(validateXml.main, "--baseDir", scratch.getPath, "broken").contains("broken.xml:1:25: cvc-elt.1.a"))
    assertTrue(run(validateXml.main, "broken", "--strict").contains("missing argument or unknown option: broken"))
  }
}

/*
 * Copies the stub application's Source tree into a temp clone and adds a header with a broken
 * SettingURI. It checks that parsing still counts 3 headers and lists the broken one as failed,
 * while the good headers' namespaces still load.
 */
package org.pritador.tethysl.lrauv.withclones

import org.junit.Assert._
import org.junit.Test
import org.pritador.tethysl.lrauv.ParseHeadersResult
import org.pritador.tethysl.server.{ClonesCfg, LrauvCfg, XmlFormatterCfg}

import java.nio.file.Files
import scala.sys.process._

class ElementUriInfoTest {
  @Test def unparsableHeader(): Unit = {
    val app = Files.createTempDirectory("clone").toFile
    Seq("cp", "-r", "stubs/lrauv-application/Source", app.getPath).!!
    Files.writeString(app.toPath.resolve("Source/guidanceModule/BadIF.h"), "namespace Bad { static const Str NAME(\"Bad\"); SettingURI X(; }")
    val info = new ElementUriInfo(LrauvCfg(ClonesCfg(app.getPath, ""), xmlFormatter = XmlFormatterCfg("", "")))
    // The failed header is named relative to Source.
    assertEquals(ParseHeadersResult(3, List("guidanceModule/BadIF.h")), info.parseHeaders())
    // The broken header's `Bad` namespace is missing from the keys.
    assertEquals(Set("Wait", "Waypoint"), info.getAllNamespaces("guidanceModule/").keySet)
  }
}

package org.pritador.tethysl

import java.io.File

import com.typesafe.config.ConfigFactory
import org.pritador.tethysl.core.xml.XmlValidator
import org.pritador.tethysl.server.TethysLCfg

import scala.sys.env

package object jvm {
  // In CI the working directory is used as the TethysL home
  private lazy val tethyslHome = env.get("CI") match {
    case Some(_) => "."
    case None =>
      // Thrown only when cfg is first used, since these values are lazy.
      val home = env.getOrElse("TETHYSL_HOME", throw new AssertionError("Unexpected: Env var TETHYSL_HOME not defined"))
      scribe.debug(s"TETHYSL_HOME = $home")
      home
  }

  private lazy val tsConfig = ConfigFactory
    .parseFile(new File(tethyslHome, "tethysl.conf"))
    .withFallback({
      val f = new File(tethyslHome, "jvm/src/main/resources/application.conf")
      if (f.canRead)
        ConfigFactory.parseFile(f)
      else
        ConfigFactory.parseResources("application.conf")
    })
    .resolve()
    .getConfig("tethysl")

  lazy val cfg: TethysLCfg = {
    val c = TethysLCfg.fromConfig(tsConfig)
    // XML is validated against the XSDs of the configured vehicle tree, unless LRAUV_APP_DIR names one
    for (l <- c.lrauv if !env.contains("LRAUV_APP_DIR")) XmlValidator.schemaDir = new File(l.clones.application, "Xml")
    c
  }

}

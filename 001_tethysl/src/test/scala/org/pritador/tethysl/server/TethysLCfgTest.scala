/*
 * Checks that fromConfig throws ConfigException.Missing when a required key is absent, with
 * version, home and clones given.
 */
package org.pritador.tethysl.server

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Test

class TethysLCfgTest {
  private def load(s: String) = TethysLCfg.fromConfig(ConfigFactory.parseString(s"version = v, home = h, $s"))

  @Test(expected = classOf[ConfigException.Missing]) def requiredKey(): Unit = load("lrauv { clones { application = a, mission = m } }")
}

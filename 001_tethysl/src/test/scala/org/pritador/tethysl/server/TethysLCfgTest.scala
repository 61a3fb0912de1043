package org.pritador.tethysl.server

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Assert._
import org.junit.Test

class TethysLCfgTest {
  private def load(s: String) = TethysLCfg.fromConfig(ConfigFactory.parseString(s"version = v, home = h, $s"))
  private val lrauv = "lrauv { clones { application = a, mission = m }, xmlFormatter { script = s, format = f } }"

  @Test def defaults(): Unit =
    assertEquals(TethysLCfg("v", "h", server = Some(ServerCfg()), lrauv = Some(LrauvCfg(ClonesCfg("a", "m"), xmlFormatter = XmlFormatterCfg("s", "f")))),
      load(s"server {}, $lrauv"))

  @Test def givenValues(): Unit = {
    val c = load("baseInfo = b, server { httpPort = 1 }, remote { tethyslServiceBaseUrl = u }, bitbucket { clientId = c }, " +
      lrauv.replace("}, xml", "}, forInfo { xsds = [X] }, xml"))
    assertEquals(("b", "missions", Some(ServerCfg("0.0.0.0", 1)), Some(RemoteCfg("u")), Some(BitbucketCfg(Some("c"), None))),
      (c.baseInfo, c.missions, c.server, c.remote, c.bitbucket))
    assertEquals(ForInfoCfg(xsds = List("X")), c.lrauv.get.forInfo)
  }

  @Test(expected = classOf[ConfigException.Missing]) def requiredKey(): Unit = load("lrauv { clones { application = a, mission = m } }")
}

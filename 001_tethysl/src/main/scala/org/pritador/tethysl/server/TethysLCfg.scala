package org.pritador.tethysl.server

import com.typesafe.config.Config
import pureconfig.{CamelCase, ConfigFieldMapping, ConfigSource}
import pureconfig.generic.ProductHint
import pureconfig.generic.auto._

case class TethysLCfg(version: String,
                      home: String,
                      baseInfo: String = "baseInfo",
                      missions: String = "missions",
                      server: Option[ServerCfg] = None,
                      remote: Option[RemoteCfg] = None,
                      lrauv: Option[LrauvCfg] = None,
                      bitbucket: Option[BitbucketCfg] = None)

object TethysLCfg {

  // config keys keep the camelCase field names
  private implicit def hint[A]: ProductHint[A] =
    // Without this hint pureconfig would expect kebab-case keys such as http-port.
    ProductHint[A](ConfigFieldMapping(CamelCase, CamelCase))

  def fromConfig(tsConfig: Config): TethysLCfg = {
    val source = ConfigSource.fromConfig(tsConfig)
    // Throws if version or home is missing or a value has the wrong type; absent Option sections
    // load as None.
    source.loadOrThrow[TethysLCfg]
  }
}

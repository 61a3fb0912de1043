package org.pritador.tethysl.server

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

case class TethysLCfg(version: String,
                      home: String,
                      baseInfo: String = "baseInfo",
                      missions: String = "missions",
                      server: Option[ServerCfg] = None,
                      remote: Option[RemoteCfg] = None,
                      lrauv: Option[LrauvCfg] = None,
                      bitbucket: Option[BitbucketCfg] = None)

object TethysLCfg {

  def fromConfig(tsConfig: Config): TethysLCfg = {
    // config keys keep the camelCase field names; an absent key takes the model's default
    def opt[A](c: Config, key: String)(get: Config => String => A): Option[A] = Option.when(c.hasPath(key))(get(c)(key))
    def block(c: Config, key: String): Option[Config] = opt(c, key)(_.getConfig)
    val (d, s, f, b) = (TethysLCfg("", ""), ServerCfg(), ForInfoCfg(), BitbucketCfg(None, None))
    // Throws if version or home is missing or a value has the wrong type; absent Option sections
    // load as None.
    TethysLCfg(tsConfig.getString("version"), tsConfig.getString("home"),
      opt(tsConfig, "baseInfo")(_.getString).getOrElse(d.baseInfo),
      opt(tsConfig, "missions")(_.getString).getOrElse(d.missions),
      block(tsConfig, "server").map(c =>
        ServerCfg(opt(c, "httpInterface")(_.getString).getOrElse(s.httpInterface), opt(c, "httpPort")(_.getInt).getOrElse(s.httpPort))),
      block(tsConfig, "remote").map(c => RemoteCfg(c.getString("tethyslServiceBaseUrl"))),
      block(tsConfig, "lrauv").map(c => LrauvCfg(
        ClonesCfg(c.getString("clones.application"), c.getString("clones.mission")),
        block(c, "forInfo").map(c => ForInfoCfg(opt(c, "xsdBaseUrl")(_.getString).getOrElse(f.xsdBaseUrl),
          opt(c, "xsds")(_.getStringList).map(_.asScala.toList).getOrElse(f.xsds))).getOrElse(f),
        XmlFormatterCfg(c.getString("xmlFormatter.script"), c.getString("xmlFormatter.format")))),
      block(tsConfig, "bitbucket").map(c => BitbucketCfg(opt(c, "clientId")(_.getString), opt(c, "secret")(_.getString),
        opt(c, "accessTokenUrl")(_.getString).getOrElse(b.accessTokenUrl))))
  }
}

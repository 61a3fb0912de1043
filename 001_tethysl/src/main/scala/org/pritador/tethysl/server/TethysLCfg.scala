/*
 * Loads the server's settings from a Typesafe Config tree into nested case classes. fromConfig
 * reads the required version and home, then hands each optional section to its own private
 * builder. Every builder reads keys through optional, so an absent key becomes None or the field's
 * constructor default.
 */
package org.pritador.tethysl.server

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

/**
 * Only version and home lack defaults, so TethysLCfg(v, h) alone yields every other default.
 */
case class TethysLCfg(version: String,
                      home: String,
                      baseInfo: String = "baseInfo",
                      missions: String = "missions",
                      server: Option[ServerCfg] = None,
                      remote: Option[RemoteCfg] = None,
                      lrauv: Option[LrauvCfg] = None,
                      bitbucket: Option[BitbucketCfg] = None)

object TethysLCfg {

  // config keys keep the camelCase field names; an absent key takes the model's default
  def fromConfig(tsConfig: Config): TethysLCfg = {
    // Defaults come from a real instance so they track the constructor; its empty version and home
    // are never read.
    val defaults = TethysLCfg("", "")
    // Throws if version or home is missing or a value has the wrong type; absent Option sections
    // load as None.
    TethysLCfg(
      version = tsConfig.getString("version"),
      home = tsConfig.getString("home"),
      baseInfo = optional(tsConfig, "baseInfo")(_.getString(_)).getOrElse(defaults.baseInfo),
      missions = optional(tsConfig, "missions")(_.getString(_)).getOrElse(defaults.missions),
      server = optional(tsConfig, "server")(_.getConfig(_)).map(serverCfg),
      remote = optional(tsConfig, "remote")(_.getConfig(_)).map(remoteCfg),
      lrauv = optional(tsConfig, "lrauv")(_.getConfig(_)).map(lrauvCfg),
      bitbucket = optional(tsConfig, "bitbucket")(_.getConfig(_)).map(bitbucketCfg)
    )
  }

  private def serverCfg(config: Config): ServerCfg = {
    // A section setting only httpPort = 9000 keeps the default httpInterface.
    val defaults = ServerCfg()
    ServerCfg(
      httpInterface = optional(config, "httpInterface")(_.getString(_)).getOrElse(defaults.httpInterface),
      httpPort = optional(config, "httpPort")(_.getInt(_)).getOrElse(defaults.httpPort)
    )
  }

  private def remoteCfg(config: Config): RemoteCfg =
    RemoteCfg(config.getString("tethyslServiceBaseUrl"))

  private def lrauvCfg(config: Config): LrauvCfg = {
    // Unlike the other sections, the clones and xmlFormatter keys are required once lrauv is
    // present, so a missing clones.application throws, while an absent forInfo falls back to
    // ForInfoCfg().
    val clones = ClonesCfg(config.getString("clones.application"), config.getString("clones.mission"))
    val forInfo = optional(config, "forInfo")(_.getConfig(_)).map(forInfoCfg).getOrElse(ForInfoCfg())
    val xmlFormatter =
      XmlFormatterCfg(config.getString("xmlFormatter.script"), config.getString("xmlFormatter.format"))
    LrauvCfg(clones, forInfo, xmlFormatter)
  }

  private def forInfoCfg(config: Config): ForInfoCfg = {
    val defaults = ForInfoCfg()
    ForInfoCfg(
      xsdBaseUrl = optional(config, "xsdBaseUrl")(_.getString(_)).getOrElse(defaults.xsdBaseUrl),
      xsds = optional(config, "xsds")(_.getStringList(_).asScala.toList).getOrElse(defaults.xsds)
    )
  }

  private def bitbucketCfg(config: Config): BitbucketCfg = {
    // clientId and secret stay None when absent; only accessTokenUrl takes its default from this
    // instance.
    val defaults = BitbucketCfg(None, None)
    BitbucketCfg(
      clientId = optional(config, "clientId")(_.getString(_)),
      secret = optional(config, "secret")(_.getString(_)),
      accessTokenUrl = optional(config, "accessTokenUrl")(_.getString(_)).getOrElse(defaults.accessTokenUrl)
    )
  }

  // the value at key, read with get, or None when the key is absent
  private def optional[A](config: Config, key: String)(get: (Config, String) => A): Option[A] =
    // Option.when runs get only when hasPath is true, so throwing getters never see absent keys; a
    // key set to null also counts as absent.
    Option.when(config.hasPath(key))(get(config, key))
}

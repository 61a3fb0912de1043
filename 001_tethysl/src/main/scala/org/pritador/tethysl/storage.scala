/*
 * Supplies server-side data to shared code through the Storage interface. Metadata, definitions,
 * units and namespace indexes are delegated to BaseInfo, and the application config is built from
 * cfg. The fetch methods hand the same values to a callback synchronously.
 */
package org.pritador.tethysl

import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.lrauv.BaseInfo
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.core.dsl.{TethysDef, TethysMeta}
import org.pritador.tethysl.shared.{AppConfig, Storage}

/**
 * Server-side stored data
 */
object storage extends Storage:

  private var appConfig: Option[AppConfig] = None
  override def getAppConfig: AppConfig =
    // The config is built on the first call and cached afterwards; later calls reuse it but still
    // print it.
    appConfig = appConfig.orElse(Some(doGetAppConfig()))
    val res = appConfig.get
    println(s"getAppConfig=$res")
    res

  override def loadInfo(infoLoaded: () => Unit): Unit = ()

  override def getByNamespace: Map[String, Map[String, Seq[ElementURI]]] = BaseInfo.getByNamespace

  override def getTethysMeta: TethysMeta = BaseInfo.getTethysMeta
  override def getTethysDefs: Seq[TethysDef] = BaseInfo.getTethysDefs
  override def getUnits: Seq[UnitInfo] = BaseInfo.getUnits

  override def getUnitNames: Seq[String] = BaseInfo.getUnitNames

  private def doGetAppConfig(): AppConfig =
    // The client id is present only when cfg.bitbucket is defined and carries one.
    val res = AppConfig(cfg.version, cfg.bitbucket.flatMap(_.clientId))
    scribe.debug(s"doGetAppConfig=$res")
    res

  def fetchAppConfig(h: AppConfig => Unit): Unit = h(getAppConfig)

  def fetchTethysMeta(h: TethysMeta => Unit): Unit = h(getTethysMeta)

  def fetchTethysDefs(h: Seq[TethysDef] => Unit): Unit = h(getTethysDefs)

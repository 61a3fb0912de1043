/*
 * Declares access to app configuration, Tethys metadata and definitions, units and
 * namespace-grouped element URIs. The get methods return values directly, while loadInfo and the
 * fetch methods hand their results to a callback.
 */
package org.pritador.tethysl.shared

import org.pritador.tethysl.core.dsl.{TethysDef, TethysMeta}
import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.core.info.lrauv.ElementURI

trait Storage {

  def getAppConfig: AppConfig

  def loadInfo(infoLoaded: () => Unit): Unit

  def getByNamespace: Map[String, Map[String, Seq[ElementURI]]]

  def getTethysMeta: TethysMeta

  def getTethysDefs: Seq[TethysDef]

  def getUnits: Seq[UnitInfo]

  def getUnitNames: Seq[String]

  def fetchAppConfig(h: AppConfig => Unit): Unit

  def fetchTethysMeta(h: TethysMeta => Unit): Unit

  def fetchTethysDefs(h: Seq[TethysDef] => Unit): Unit

}

package org.pritador.tethysl.lrauv.withclones

import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.lrauv.{BaseInfoFetcher, RegenerateBaseInfoResult}
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.server.LrauvCfg
import org.pritador.tethysl.core.dsl.TethysDef

/**
 * An interface for getting LRAUV base info from clones, xsd, etc.
 *
 */
private[lrauv] class BaseInfoWithClonesFetcher(lrauv: LrauvCfg) extends BaseInfoFetcher {

  /**
   * The fetch methods use these instances, built once per fetcher. regenerateBaseInfo never
   * touches them, because updateAll builds its own ElementUriInfo and XsdExtractor.
   */
  private val elementUriInfo = new ElementUriInfo(lrauv)
  private val xsdExtractor = new XsdExtractor(lrauv)

  /**
   * Regenerate base info from .cfg and .xsd files
   *
   * @return what ended up happening
   */
  override def regenerateBaseInfo(): RegenerateBaseInfoResult = {
    BaseInfoUpdater.updateAll(lrauv)
  }

  override def fetchTethysDefs(): Seq[TethysDef] = {
    xsdExtractor.getTethysDefs
  }

  override def fetchAllNamespaces: Map[String, Map[String, Seq[ElementURI]]] = {
    elementUriInfo.getAllNamespaces
  }

  override def fetchUnits: Seq[UnitInfo] = {
    xsdExtractor.getUnits
  }
}

/*
 * Groups the clones, forInfo and xmlFormatter settings; only forInfo has a default, an all-default
 * ForInfoCfg.
 */
package org.pritador.tethysl.server

case class LrauvCfg(clones: ClonesCfg, forInfo: ForInfoCfg = ForInfoCfg(), xmlFormatter: XmlFormatterCfg)

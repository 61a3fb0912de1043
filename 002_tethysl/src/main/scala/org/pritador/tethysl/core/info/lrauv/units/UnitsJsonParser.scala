package org.pritador.tethysl.core.info.lrauv.units

import org.pritador.tethysl.core.parsing.units.UnitInfo

/** The units JSON of the packaged resources, written and read with UnitInfo's codec. */
object UnitsJsonParser {

  def getJsonString(objs: List[UnitInfo]): String = UnitInfo.getJsonString(objs)

  def parseUnits(jsonStr: String): List[UnitInfo] = UnitInfo.parseJsonString(jsonStr)

}

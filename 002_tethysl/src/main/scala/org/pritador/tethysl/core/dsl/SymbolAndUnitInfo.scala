package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.parsing.units.UnitInfo

/**
 * One setting or output of a behavior definition: its full id (e.g. `Guidance:Waypoint.speed`)
 * and its units.
 */
case class SymbolAndUnitInfo(symbol: String, unitInfo: UnitInfo)

package org.pritador.tethysl.core.dsl

/**
 * One top-level object of a module: a behavior, a component or one of its settings/outputs, with
 * the names of its unit and of that unit's base unit.
 */
case class TethysDef(qid: QID, unitType: Option[String], baseUnit: Option[String], isBehaviorType: Boolean)

package org.pritador.tethysl.core.info.lrauv.module

import argonaut._, Argonaut._

/**
 * One top-level element of a module XSD: its name (e.g. `Waypoint` or `Waypoint.latitude`) and
 * its type.
 */
case class ModuleObject(name: String, typeName: String) {
  // Behaviors are recognised only by the "BehaviorType" suffix of the type attribute.
  def isBehaviorType: Boolean = typeName.endsWith("BehaviorType")
}

object ModuleObject {
  implicit def ModuleObjectCodecJson: CodecJson[ModuleObject] =
    casecodec2(ModuleObject.apply, o => Some(Tuple.fromProductTyped(o)))("name", "type")
}

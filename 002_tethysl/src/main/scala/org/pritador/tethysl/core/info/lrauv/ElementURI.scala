package org.pritador.tethysl.core.info.lrauv

import argonaut._, Argonaut._
import org.pritador.tethysl.core.Position

/**
 * Only description may be absent; every other field must be given.
 * Position is where the element's identifier stands in its header (1-based line and column).
 */
case class ElementURI(elementType: String, id: String, name: String, description: Option[String], unitId: String, position: Position)

object ElementURI {
  implicit def ElementURICodecJson: CodecJson[ElementURI] =
    casecodec6(ElementURI.apply, e => Some(Tuple.fromProductTyped(e)))("elementType", "id", "name", "description", "unitId", "position")
}

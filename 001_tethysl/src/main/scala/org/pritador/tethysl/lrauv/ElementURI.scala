package org.pritador.tethysl.lrauv

/**
 * Only description may be absent; every other field must be given.
 */
case class ElementURI(elementType: String, id: String, name: String, description: Option[String], unitId: String)

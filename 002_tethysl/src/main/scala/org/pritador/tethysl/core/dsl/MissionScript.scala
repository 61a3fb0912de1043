package org.pritador.tethysl.core.dsl

/**
 * A mission script by its name (relative to the missions directory) and its text.
 */
case class MissionScript(name: String, contents: String)

/*
 * Holds two required strings, script and format, with no defaults.
 */
package org.pritador.tethysl.server

case class XmlFormatterCfg(script: String, format: String)

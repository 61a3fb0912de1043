/*
 * Holds one required base URL string, with no default value.
 */
package org.pritador.tethysl.server

case class RemoteCfg(tethyslServiceBaseUrl: String)

/*
 * Holds the HTTP bind address and port, defaulting to every IPv4 interface on port 7171.
 */
package org.pritador.tethysl.server

case class ServerCfg(httpInterface: String = "0.0.0.0", httpPort: Int =  7171)

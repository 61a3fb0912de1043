/*
 * Holds a schema base URL and a list of fourteen schema names; both have defaults, so either may
 * be omitted.
 */
package org.pritador.tethysl.server

case class ForInfoCfg(xsdBaseUrl: String = "http://schemas.example/tethys/Xml",
                      xsds: List[String] = List("BIT", "Control", "Derivation", "Dock", "Estimation", "Guidance",
                        "Navigation", "Sample", "Science", "Sensor", "Servo", "Simulator", "Trigger", "Universal")
                     )

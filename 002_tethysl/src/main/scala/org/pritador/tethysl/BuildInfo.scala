/*
 * Holds the version string and renders it as "version: 2.1.0".
 */
package org.pritador.tethysl

case object BuildInfo {

  val version = "2.1.0"

  /**
   * As a val, this string is built once, at object initialization.
   */
  override val toString: String = {
    "version: %s".format(
      version)
  }
}

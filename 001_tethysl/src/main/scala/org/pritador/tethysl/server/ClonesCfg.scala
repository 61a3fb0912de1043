/*
 * Holds two required strings, application and mission, nested as the clones field of LrauvCfg.
 */
package org.pritador.tethysl.server

case class ClonesCfg(application: String, mission: String)

package org.pritador.tethysl.shared

/**
 * What the web UI reads at GET /appConfig: the version and the Bitbucket client id, if configured.
 */
case class AppConfig(version: String, clientId: Option[String])

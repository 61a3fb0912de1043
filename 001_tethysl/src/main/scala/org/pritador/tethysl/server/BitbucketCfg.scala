package org.pritador.tethysl.server

/**
 * Each value may be absent on its own and then loads as None.
 */
case class BitbucketCfg(clientId: Option[String], secret: Option[String])

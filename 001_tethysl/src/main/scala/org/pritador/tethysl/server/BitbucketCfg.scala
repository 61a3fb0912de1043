package org.pritador.tethysl.server

/**
 * Each value may be absent on its own and then loads as None. accessTokenUrl is the sign-in
 * service's token endpoint.
 */
case class BitbucketCfg(clientId: Option[String], secret: Option[String],
                        accessTokenUrl: String = "https://bitbucket.org/site/oauth2/access_token")

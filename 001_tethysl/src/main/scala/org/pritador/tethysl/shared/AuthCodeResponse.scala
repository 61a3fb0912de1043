package org.pritador.tethysl.shared

/**
 * Bitbucket's token answers; field names are its JSON keys. A failed request carries the message in
 * access_token.
 */
case class AuthCodeResponse(access_token: String, expires_in: Int, refresh_token: String)

case class RefreshTokenResponse(access_token: String, expires_in: Int)

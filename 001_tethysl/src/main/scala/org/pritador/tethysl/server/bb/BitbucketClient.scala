/*
 * Exchanges a Bitbucket authorization code or refresh token for tokens. Each method POSTs a form
 * with basic auth (client id and secret) to the configured token URL, then parses the reply body
 * with readr. The two methods have the same shape: check the config, send the request, parse the
 * reply. Missing config and non-fatal exceptions become response values that carry a message
 * instead of being thrown.
 */
package org.pritador.tethysl.server.bb

import org.pritador.tethysl.bb.readr
import org.pritador.tethysl.shared.{AuthCodeResponse, RefreshTokenResponse}

import scala.util.control.NonFatal
import scalaj.http.Http
import org.pritador.tethysl.jvm.cfg

object BitbucketClient {

  /**
   * Request failures are never thrown. They come back as an AuthCodeResponse with the message in
   * the first field, 0 and an empty refresh token.
   */
  def getAccessTokenUsingCode(code: String): AuthCodeResponse = {
    println(s"BitbucketClient.getAccessTokenUsingCode called")
    // Both levels must be present: the bitbucket section and its clientId and secret. Anything
    // less gives the "not configured" response.
    cfg.bitbucket match {
      case Some(bitbucketCfg) =>
        (bitbucketCfg.clientId, bitbucketCfg.secret) match {
          case (Some(clientId), Some(secret)) =>
            val url = bitbucketCfg.accessTokenUrl
            val form = Seq(
              "grant_type" -> "authorization_code",
              "code" -> code
            )
            // Only the form keys are printed, so the code itself never reaches the log.
            println(s"BitbucketClient.getAccessTokenUsingCode POST $url form keys=${form.map(_._1)}")
            try {
              // asString blocks the calling thread until the response body arrives.
              val js = Http(url).postForm(form).auth(clientId, secret).asString.body
              println(s"BitbucketClient.getAccessTokenUsingCode response received (${js.length} chars)")
              readr.readAuthCodeResponse(js)
            } catch {
              // readr parsing sits inside the try too, so a non-fatal parse exception also ends up
              // here.
              case NonFatal(e) =>
                e.printStackTrace()
                AuthCodeResponse(s"Unexpected: Exception in getAccessTokenUsingCode request: ${e.getMessage}", 0, "")
            }
          // This covers a missing clientId, a missing secret, or both.
          case _ =>
            AuthCodeResponse(s"Unexpected: bitbucket request but not configured", 0, "")
        }
      case None =>
        AuthCodeResponse(s"Unexpected: bitbucket request but not configured", 0, "")
    }
  }

  /**
   * Same flow as getAccessTokenUsingCode, but with the refresh_token grant. It returns a two-field
   * response: the message and 0.
   */
  def refreshAccessToken(refreshToken: String): RefreshTokenResponse = {

    println(s"BitbucketClient.refreshAccessToken called")

    cfg.bitbucket match {
      case Some(bitbucketCfg) =>
        (bitbucketCfg.clientId, bitbucketCfg.secret) match {
          case (Some(clientId), Some(secret)) =>
            val url = bitbucketCfg.accessTokenUrl
            val form = Seq(
              "grant_type" -> "refresh_token",
              "refresh_token" -> refreshToken
            )
            println(s"BitbucketClient.refreshAccessToken POST $url form keys=${form.map(_._1)}")
            try {
              val js = Http(url).postForm(form).auth(clientId, secret).asString.body
              println(s"BitbucketClient.refreshAccessToken response received (${js.length} chars)")
              readr.readRefreshTokenResponse(js)
            } catch {
              case NonFatal(e) =>
                e.printStackTrace()
                RefreshTokenResponse(s"Unexpected: Exception in refreshAccessToken request: ${e.getMessage}", 0)
            }
          case _ =>
            RefreshTokenResponse(s"Unexpected: bitbucket request but not configured", 0)
        }
      case None =>
        RefreshTokenResponse(s"Unexpected: bitbucket request but not configured", 0)

    }

  }
}

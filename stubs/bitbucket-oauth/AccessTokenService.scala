// Stand-in for the sign-in service's OAuth2 token endpoint that part 001's BitbucketClient posts to
// (setting `bitbucket.accessTokenUrl`), not the real service: it checks the client id and secret of
// the Basic auth header and issues fresh tokens for an authorization code (each code once) or for a
// refresh token that it issued itself.
// Start: AccessTokenService <port> <clientId> <secret>; it serves http://127.0.0.1:<port>/site/oauth2/access_token
package bitbucketoauth

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}
import scala.collection.mutable

object AccessTokenService {

  def main(args: Array[String]): Unit = {
    val Array(port, clientId, secret) = args
    start(port.toInt, clientId, secret)
    println(s"Access token service at http://127.0.0.1:$port/site/oauth2/access_token")
  }

  def start(port: Int, clientId: String, secret: String): HttpServer = {
    val basic = "Basic " + Base64.getEncoder.encodeToString(s"$clientId:$secret".getBytes(UTF_8))
    val (usedCodes, refreshTokens) = (mutable.Set.empty[String], mutable.Set.empty[String])
    def tokens(refreshToken: String) = {
      refreshTokens += refreshToken
      s"""{"access_token": "${UUID.randomUUID}", "token_type": "bearer", "expires_in": 7200, "refresh_token": "$refreshToken"}"""
    }
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/site/oauth2/access_token", (exchange: HttpExchange) => synchronized {
      val form = new String(exchange.getRequestBody.readAllBytes, UTF_8).split('&').toSeq
        .map(_.split("=", 2).map(URLDecoder.decode(_, UTF_8))).collect { case Array(k, v) => k -> v }.toMap
      val (status, json) =
        if (exchange.getRequestHeaders.getFirst("Authorization") != basic) (401, """{"error": "invalid_client"}""")
        else (form.get("grant_type"), form.get("code"), form.get("refresh_token")) match {
          case (Some("authorization_code"), Some(code), _) if usedCodes.add(code) => (200, tokens(UUID.randomUUID.toString))
          case (Some("refresh_token"), _, Some(token)) if refreshTokens(token) => (200, tokens(token))
          case _ => (400, """{"error": "invalid_grant"}""")
        }
      val bytes = json.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }
}

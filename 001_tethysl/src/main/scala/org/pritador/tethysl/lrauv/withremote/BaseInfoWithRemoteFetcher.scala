/*
 * Implements BaseInfoFetcher by sending HTTP GET requests to a remote tethysl service and decoding
 * each JSON body with circe into the requested type. Each fetch method appends its operation name
 * to the configured base URL, doGet makes the request, and doDecode turns the body into the
 * result. Regeneration is refused with an error result.
 */
package org.pritador.tethysl.lrauv.withremote

import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.Decoder
import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.lrauv.{
  BaseInfoFetcher,
  RegenerateBaseInfoResult,
  RegenerateBaseInfoResultError
}
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.server.RemoteCfg
import org.pritador.tethysl.core.dsl.TethysDef
import scalaj.http.Http

/**
 * Fetches the base info (tethys definitions, namespaces and units) as JSON
 * through a remote call to another tethysl instance.
 */
class BaseInfoWithRemoteFetcher(remote: RemoteCfg) extends BaseInfoFetcher {

  def regenerateBaseInfo(): RegenerateBaseInfoResult = {
    RegenerateBaseInfoResultError(
      s"Purposely unsupported by ${this.getClass.getSimpleName}"
    )
  }

  private val baseUrl: String = remote.tethyslServiceBaseUrl

  /**
   * The connection must open within 5 seconds, and reading the response may take up to 45 seconds.
   */
  private val connTimeoutMs: Int = 5000
  private val readTimeoutMs: Int = 45000

  private def doGet[A: Decoder](operation: String): A = {
    // For example, base B and operation "units" give "B/units", so a base ending in a slash yields
    // a double slash.
    val url = baseUrl + "/" + operation
    val text = Http(url)
      .timeout(connTimeoutMs, readTimeoutMs)
      .asString
      .body
    doDecode[A](text)
  }

  private def doDecode[A: Decoder](text: String): A =
    decode[A](text) match {
      case Right(res) => res
      // A decoding failure throws, keeping circe's error as the cause and putting the whole
      // response text in the message.
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $text: ${e.getMessage}", e)
    }

  override def fetchTethysDefs(): Seq[TethysDef] = doGet[Seq[TethysDef]]("tethysDefs")

  override def fetchAllNamespaces: Map[String, Map[String, Seq[ElementURI]]] =
    doGet[Map[String, Map[String, Seq[ElementURI]]]]("byNamespace")

  override def fetchUnits: Seq[UnitInfo] = doGet[Seq[UnitInfo]]("units")

}

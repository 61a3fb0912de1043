/*
 * Declares spray-json formats that akka-http's SprayJsonSupport uses to unmarshal request bodies,
 * such as the MissionScript posted to save a mission, and to marshal these result types. Each
 * jsonFormatN count has to match the number of fields in its case class, or the code will not
 * compile. Responses built with circe's asJson do not use these formats.
 */
package org.pritador.tethysl.server

import org.pritador.tethysl.lrauv.{ParseHeadersResult, ParseXsdsResult, RegenerateBaseInfoResultError, RegenerateBaseInfoResultOk}
import org.pritador.tethysl.core.dsl.MissionScript
import org.pritador.tethysl.workspace.FileBase
import spray.json.{DefaultJsonProtocol, RootJsonFormat}
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport

trait JsonImplicits extends DefaultJsonProtocol with SprayJsonSupport {
  implicit val impMissionScript: RootJsonFormat[MissionScript] = jsonFormat2(MissionScript.apply)
  implicit val impFileBase: RootJsonFormat[FileBase] = jsonFormat2(FileBase.apply)
  implicit val impRegenerateBaseInfoResultOk: RootJsonFormat[RegenerateBaseInfoResultOk] = jsonFormat3(RegenerateBaseInfoResultOk.apply)
  implicit val impRegenerateBaseInfoResultError: RootJsonFormat[RegenerateBaseInfoResultError] = jsonFormat1(RegenerateBaseInfoResultError.apply)
  implicit val impParseHeadersResult: RootJsonFormat[ParseHeadersResult] = jsonFormat2(ParseHeadersResult.apply)
  implicit val impParseXsdsResult: RootJsonFormat[ParseXsdsResult] = jsonFormat2(ParseXsdsResult.apply)
}

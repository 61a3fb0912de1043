package org.pritador.tethysl.server

import org.pritador.tethysl.lrauv.{ParseHeadersResult, ParseXsdsResult, RegenerateBaseInfoResultError, RegenerateBaseInfoResultOk}
import org.pritador.tethysl.shared.MissionScript
import org.pritador.tethysl.workspace.FileBase
import spray.json.{DefaultJsonProtocol, RootJsonFormat}
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport

trait JsonImplicits extends DefaultJsonProtocol with SprayJsonSupport {
  implicit val impMissionScript: RootJsonFormat[MissionScript] = jsonFormat2(MissionScript)
  implicit val impFileBase: RootJsonFormat[FileBase] = jsonFormat2(FileBase)
  implicit val impUpdateAllResultOk: RootJsonFormat[RegenerateBaseInfoResultOk] = jsonFormat3(RegenerateBaseInfoResultOk)
  implicit val impUpdateAllResultError: RootJsonFormat[RegenerateBaseInfoResultError] = jsonFormat1(RegenerateBaseInfoResultError)
  implicit val impParseAllResult: RootJsonFormat[ParseHeadersResult] = jsonFormat2(ParseHeadersResult)
  implicit val impParseXsdsResult: RootJsonFormat[ParseXsdsResult] = jsonFormat2(ParseXsdsResult)
}

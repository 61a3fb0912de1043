/*
 * Converts ModuleObject lists to and from indented JSON through ModuleObject's Argonaut codec.
 */
package org.pritador.tethysl.core.info.lrauv.module

import argonaut._, Argonaut._

object ModuleJsonParser {

  def getJsonString(objs: List[ModuleObject]): String = objs.asJson.spaces2

  def parseModuleObjects(jsonStr: String): Either[String, List[ModuleObject]] = jsonStr.decodeEither[List[ModuleObject]]

}

/*
 * Serves the mission editor's HTTP API with akka-http: GET routes return JSON built with circe
 * (configuration, storage metadata, workspace listings, missions, Bitbucket token exchanges), POST
 * routes change the workspace or validate and convert XML, and DELETE removes a mission. Workspace
 * operations go through the current workspace cast to ServerWorkspace, and their Future results
 * are written once they finish. Request bodies such as MissionScript are read through the
 * spray-json formats mixed in from JsonImplicits. Any GET not matched by an earlier route falls
 * through to static files under the working directory, so those fallbacks must stay last.
 */
package org.pritador.tethysl.server

import akka.http.scaladsl.marshalling.ToResponseMarshallable
import akka.http.scaladsl.model.StatusCodes.BadRequest
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, MediaTypes}
import akka.http.scaladsl.server.{Directives, MediaTypeNegotiator, Route}
import org.pritador.tethysl.lrauv.{BaseInfo, RegenerateBaseInfoResult}
import org.pritador.tethysl.core.dsl.MissionScript
import org.pritador.tethysl.workspace.{FileBase, ServerWorkspace, WorkspaceManager}
import org.xml.sax.SAXParseException

import scala.concurrent.Future
import io.circe.syntax._
import io.circe.generic.auto._
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.server.bb.BitbucketClient
import org.pritador.tethysl.core.xml.{XmlValidator, xmlPrettify}
import org.pritador.tethysl.core.xml.simple.Xml2TethysL
import org.pritador.tethysl.CompilerSync

import scala.concurrent.ExecutionContext.Implicits.global
import org.pritador.tethysl.storage

import scala.util.Try
import scala.util.control.NonFatal

class HttpService extends Directives with JsonImplicits {

  /**
   * Alternatives joined with ~ are tried in order, and the first route that matches handles the
   * request.
   */
  def routes: Route =
    get {
      encodeResponse {
        // ----------------------------------------------------------------------------
        // JSON Requests
        // ----------------------------------------------------------------------------
        path("appConfig") {
          complete {
            val cfg = storage.getAppConfig
            HttpEntity(
              contentType = ContentTypes.`application/json`,
              string = cfg.asJson.spaces2
            )
          }
        } ~
          path("bb" / "authcode") {
            parameter("code") { code =>
              complete {
                val r = BitbucketClient.getAccessTokenUsingCode(code)
                HttpEntity(
                  contentType = ContentTypes.`application/json`,
                  string = r.asJson.spaces2
                )
              }
            }
          } ~
          path("bb" / "atok") {
            parameter("refreshToken") { refreshToken =>
              complete {
                val r = BitbucketClient.refreshAccessToken(refreshToken)
                HttpEntity(
                  contentType = ContentTypes.`application/json`,
                  string = r.asJson.spaces2
                )
              }
            }
          } ~
          path("missions") {
            complete {
              // The Future is marshalled when it completes, so the request waits on the
              // workspace's cached listing without blocking a thread.
              listAllFileEntries.map { list =>
                HttpEntity(
                  contentType = ContentTypes.`application/json`,
                  string = list.asJson.spaces2
                )
              }
            }
          } ~
          pathPrefix("directory" / Remaining) { name =>
            complete {
              listDirectory(name).map { list =>
                HttpEntity(
                  contentType = ContentTypes.`application/json`,
                  string = list.asJson.spaces2
                )
              }
            }
          } ~
          pathPrefix("mission" / Remaining) { missionName =>
            // circe encodes the Option result, so an unknown mission comes back as JSON null with
            // status 200, not as a 404.
            complete {
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = loadMission(missionName).asJson.spaces2
              )
            }
          } ~
          path("byNamespace") {
            complete {
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = storage.getByNamespace.asJson.spaces2
              )
            }
          } ~
          path("tethysMeta") {
            complete {
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = storage.getTethysMeta.asJson.spaces2
              )
            }
          } ~
          path("tethysDefs") {
            complete {
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = storage.getTethysDefs.asJson.spaces2
              )
            }
          } ~
          path("units") {
            complete {
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = storage.getUnits.asJson.spaces2
              )
            }
          } ~
          encodeResponse {
            // The unmatched path keeps its leading slash, so for /originalXml/foo the name passed
            // on is "/foo".
            pathPrefix("originalXml") {
              extractUnmatchedPath { name =>
                getOriginalXml(name.toString()) match {
                  case Right(contents) =>
                    complete(HttpEntity(ContentTypes.`text/xml(UTF-8)`, contents))
                  case Left(error) =>
                    complete(HttpResponse(BadRequest, entity = HttpEntity(error)))
                }
              }
            } ~
              pathSingleSlash {
                getFromFile("index.html")
              } ~ {
              // This is the final GET fallback: any path not claimed above is looked up as a file
              // relative to the process's working directory.
              getFromDirectory("./")
            }
          }
      }
    } ~
      post {
        path("updateBaseInfo") {
          complete {
            updateBaseInfo().map { result =>
              HttpEntity(
                contentType = ContentTypes.`application/json`,
                string = result.asJson.spaces2
              )
            }
          }
        } ~
          pathPrefix("directory" / Remaining) { name =>
            complete {
              createDirectory(name)
            }
          } ~
          path("mission") {
            // The body is unmarshalled with the spray-json format from JsonImplicits, so it needs
            // exactly the two MissionScript fields.
            entity(as[MissionScript]) { ms =>
              complete {
                saveMission(ms.name, ms.contents)
              }
            }
          } ~
          // Special-use endpoint pair for validating XML loaded into UI editor
          (path("validateXml") & entity(as[String]) & extract(_.request.headers)) { (xml, requestHeaders) =>
            complete {
              // With no Accept header the negotiator accepts every media type, so such callers get
              // JSON, and only an Accept header that excludes JSON gets plain text.
              val respondJson = new MediaTypeNegotiator(requestHeaders).isAccepted(MediaTypes.`application/json`)
              validateXml(xml, strictValidation = true, respondJson)
            }
          } ~
          (path("validateXmlBasic") & entity(as[String]) & extract(_.request.headers)) { (xml, requestHeaders) =>
            // "basic" validation: non-strict
            complete {
              val respondJson = new MediaTypeNegotiator(requestHeaders).isAccepted(MediaTypes.`application/json`)
              validateXml(xml, strictValidation = false, respondJson)
            }
          } ~
          path("xml2tethysl") {
            entity(as[String]) { xml =>
              doXml2Tethysl(xml) match {
                case Right(contents) =>
                  complete(HttpEntity(ContentTypes.`text/plain(UTF-8)`, contents))
                case Left(e) =>
                  val error = e.getMessage
                  println(s"doXml2Tethysl -> $error (${e.getClass.getName})")
                  complete(HttpResponse(BadRequest, entity = HttpEntity(error)))
              }
            }
          } ~
          path("prettifyXml") {
            entity(as[String]) { xml =>
              complete {
                // The map is rendered to a JSON string here, so akka's String marshaller sends it
                // as text/plain even though the body is JSON.
                prettifyXml(xml).asJson.spaces2
              }
            }
          }
      } ~
      delete {
        pathPrefix("mission" / Remaining) { scriptName =>
          complete {
            deleteMission(scriptName)
          }
        }
      }

  // ----------------------------------------------------------------------------
  // Helpers
  // ----------------------------------------------------------------------------
  private def updateBaseInfo(): Future[RegenerateBaseInfoResult] = Future {
    val result = BaseInfo.regenerate()
    CompilerSync.tethysl.reloadBaseInfo()
    result
  }

  private def listAllFileEntries: Future[Set[String]] = {
    // The cast throws ClassCastException if the current workspace is any other kind, which fails
    // the request.
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    serverWorkspace.listAllFileEntriesCached() map { list =>
      println(s"listAllFileEntries: returning ${list.size} entries")
      list
    }
  }

  private def listDirectory(dirName: String): Future[Seq[FileBase]] = {
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    serverWorkspace.listDirectory(dirName) map { list =>
      println(s"listDirectory($dirName): returning ${list.size} entries")
      list
    }
  }

  /**
   * Only logs whether the mission was found; the Option passes through unchanged.
   */
  private def loadMission(missionName: String): Option[MissionScript] = {
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    val res = serverWorkspace.loadMissionScript(missionName)
    res match {
      case Some(ms) => println(s"returning mission with ${ms.contents.length}  chars")
      case None => println(s"not found")
    }
    res
  }

  private def saveMission(name: String, contents: String): Future[String] = {
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    serverWorkspace.saveMission(MissionScript(name, contents))
  }

  private def createDirectory(name: String): Future[String] = {
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    serverWorkspace.createDirectory(name)
  }

  private def deleteMission(name: String): Future[String] = {
    val serverWorkspace = WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace]
    serverWorkspace.deleteMission(name)
  }

  private def validateXml(xml: String, strictValidation: Boolean, respondJson: Boolean): ToResponseMarshallable = {
    // A SAXParseException keeps its position as line and column entries; any other non-fatal error
    // gives only "error", and fatal errors propagate.
    val map: Map[String, String] = try {
      Map(
        "ok" -> XmlValidator.validateScript(xml, strictValidation)
      )
    } catch {
      case e: SAXParseException =>
        Map(
          "error" -> e.getMessage,
          "line" -> e.getLineNumber.toString,
          "column" -> e.getColumnNumber.toString
        )
      case NonFatal(e) => Map("error" -> e.getMessage)
    }
    val response = if (respondJson) {
      HttpEntity(contentType = ContentTypes.`application/json`, string = map.asJson.spaces2)
    } else {
      HttpEntity(contentType = ContentTypes.`text/plain(UTF-8)`,
        map.getOrElse("ok", map.get("line").map(l => s"Error in line $l, column ${map("column")}:\n").getOrElse("") + map("error")))
    }
    // Only the first 20 characters plus ".." reach the log, so long documents stay out of the
    // console.
    val fragment = if (xml.length > 20)
      xml.substring(0, 20) + ".."
    else
      xml
    println(s"validateXml: xml=[$fragment] strictValidation=$strictValidation respondJson=$respondJson => map=$map")
    response
  }

  /**
   * Any non-fatal prettifier failure becomes an "error" entry instead of a failed request.
   */
  private def prettifyXml(xml: String): Map[String, String] = {
    try {
      Map("ok" -> xmlPrettify(xml))
    } catch {
      case NonFatal(e) => Map("error" -> e.getMessage)
    }
  }

  private def doXml2Tethysl(xml: String): Either[Throwable, String] = {
    // The log preview is the first 50 characters with each newline written as a literal
    // backslash-n, keeping the entry on one console line.
    val xmlFirst = xml.take(50).replaceAll("\n", "\\\\n")
    println(s"doXml2Tethysl: xml='$xmlFirst...'")
    // Exceptions thrown by the converter and Left results it returns both end up as a Left
    // Throwable; a Left value is wrapped in a RuntimeException so the route can read its message.
    Try(new Xml2TethysL(CompilerSync.tethysl)(xml)).toEither.flatMap(_.left.map(new RuntimeException(_)))
  }

  /**
   * Returns the file's contents, or a message that the route sends as 400 Bad Request.
   */
  private def getOriginalXml(name: String): Either[String, String] = {
    println(s"getOriginalXml: name='$name'")
    cfg.lrauv.map(_.clones.mission) match {
      case Some(baseDir) =>
        // Any trailing ".xml" is stripped and then appended once, so "a" and "a.xml" both resolve
        // to a.xml in the mission clone directory.
        val f = new java.io.File(baseDir, name.replaceFirst("\\.xml$", "") + ".xml")
        try {
          // Comparing canonical paths resolves ".." segments and symbolic links, so a name like
          // "../x" that lands outside baseDir is refused before anything is read.
          val base = new java.io.File(baseDir, "").getCanonicalFile.toPath
          val target = f.getCanonicalFile.toPath
          if (!target.startsWith(base)) {
            println(s"$name -> not under mission directory")
            Left(s"Invalid name: $name")
          }
          else Right(org.pritador.tethysl.sutl.loadFile(f))
        } catch {
          // Errors from canonicalizing or reading the file are logged with their class name and
          // returned as their message.
          case NonFatal(e) =>
            val error = e.getMessage
            println(s"$name -> $error (${e.getClass.getName})")
            Left(error)
        }
      case None => Left("No lrauv configuration")
    }
  }
}

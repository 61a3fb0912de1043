/*
 * Exercises the HTTP routes against one server in the test JVM, bound lazily by `base` on a free
 * loopback port after the sample home exists. `call` retries until that server accepts
 * connections. Tests that change the home (new missions, symlinks, pushes, emptied caches) undo
 * their changes in `finally` blocks or later requests, so the other tests still see the sample
 * state. secondInstance starts another server in a child JVM with its own home, which points at
 * the first server and at a local token service.
 */
package org.pritador.tethysl.server

import org.junit.Assert._
import org.junit.Test
import org.pritador.tethysl.TethysLHome._
import org.pritador.tethysl.sutl

import java.io.File
import java.net.{ConnectException, ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS
import scala.sys.process.Process

/** The routes through the sample home's server, bound once on a loopback port; a second instance runs in its own JVM. */
class HttpServiceTest {
  import HttpServiceTest._
  base // the sample home made afresh and its server bound, before any test touches the home

  /**
   * `out` is (status, body); the body serves as the assertion message so that a wrong status shows
   * what the server said.
   */
  private def has(out: (Int, String), status: Int, parts: String*): Unit = {
    assertEquals(out._2, status, out._1)
    parts.foreach(p => assertTrue(s"`$p` missing in:\n${out._2}", out._2.contains(p)))
  }
  private val legacy = new File(missions, "Science/waypoint_legacy.xml")

  @Test def baseInfoAndFiles(): Unit = {
    // The sample config has no client id, so it comes out as JSON null.
    has(get("appConfig"), 200, "\"version\" : \"2.1.0\"", "\"clientId\" : null")
    has(get("missions"), 200, "\"Science/waypoint.tethysl\"", "\"Insert/Drift.tethysl\"", "\"Science/waypoint_legacy.xml\"")
    has(get("directory/Science"), 200, "\"name\" : \"waypoint.tethysl\",\n    \"isDir\" : false")
    has(get("mission/Science/waypoint.tethysl"), 200, "\"name\" : \"Science/waypoint.tethysl\"", "mission waypoint {")
    // A missing mission still gives 200, with a JSON null body.
    has(get("mission/none.tethysl"), 200, "null")
    has(get("byNamespace"), 200, "\"id\" : \"LAT_SETTING\"")
    has(get("tethysMeta"), 200, "\"keyword\" : \"aggregate\"")
    has(get("tethysDefs"), 200, "\"id\" : \"Waypoint.latitude\"")
    has(get("units"), 200, "\"name\" : \"kilometer\",\n    \"baseUnit\" : \"meter\"")
    has(get("pom.xml"), 200, "<project")
    has(get("bb/authcode?code=c"), 200, "\"access_token\" : \"Unexpected: bitbucket request but not configured\"")
    has(get("bb/atok?refreshToken=r"), 200, "\"access_token\" : \"Unexpected: bitbucket request but not configured\"")
  }

  @Test def originalXml(): Unit = {
    has(get("originalXml/Science/waypoint_legacy"), 200, sutl.loadFile(legacy))
    // The name is given without `.xml`, and the IO error text is passed back with status 400.
    has(get("originalXml/Science/none"), 400, "none.xml (No such file or directory)")
    file("outside.xml", "<a/>")
    // The symlink makes `up/outside` reach the scratch directory, outside the missions tree; that
    // name is rejected even though the file exists.
    Files.createSymbolicLink(new File(missions, "up").toPath, scratch.toPath)
    try has(get("originalXml/up/outside"), 400, "Invalid name: /up/outside")
    finally new File(missions, "up").delete()
  }

  @Test def missionEdits(): Unit = {
    has(call("POST", "directory/New/Sub"), 200, "New/Sub: directory created")
    // Creating an existing directory is not an error; it reports that the directory exists.
    has(call("POST", "directory/New/Sub"), 200, "New/Sub: directory exists")
    has(call("POST", "mission", """{"name": "New/Sub/m", "contents": "mission m {\n}\n"}""", "Content-Type" -> "application/json"), 200,
      s"Mission saved: $missions/New/Sub/m.tethysl (14 chars)")
    has(get("missions"), 200, "\"New/Sub/m.tethysl\"")
    has(get("mission/New/Sub/m.tethysl"), 200, "\"contents\" : \"mission m {\\n}\\n\"")
    has(call("DELETE", "mission/New/Sub/m"), 200, "Mission deleted: New/Sub/m")
    assertFalse(get("missions")._2.contains("New/Sub/m"))
    // A second delete of the same mission fails with 500.
    has(call("DELETE", "mission/New/Sub/m"), 500)
  }

  @Test def xml(): Unit = {
    // messy one-line XML comes back indented, with the root's namespaces, and stays a valid mission
    val prettified = call("POST", "prettifyXml", sutl.loadFile(legacy).replaceAll(">\\s+<", "><"))
    has(prettified, 200, "xmlns:Guidance=\\\"Tethys/Guidance\\\"", "xsi:schemaLocation=", "\\n    <Description>")
    // `.get("ok")` throws if the response has an error key instead.
    val xml = io.circe.parser.decode[Map[String, String]](prettified._2).toOption.get("ok")
    val unknown = sutl.loadFile(legacy).replace("Waypoint.speed", "Waypoint.sped")
    val json = "Accept" -> "application/json"
    has(call("POST", "validateXml", xml, json), 200, "\"ok\" : \"Valid (strict validation)\"")
    // The misspelled element yields a strict-validation error whose line and column come back as
    // JSON strings.
    has(call("POST", "validateXml", unknown, json), 200, "no declaration can be found for element 'Guidance:Waypoint.sped'", "\"line\" : \"14\"", "\"column\" : \"43\"")
    has(call("POST", "validateXml", "<Mission", "Accept" -> "text/plain"), 200, "Error in line 1, column 9:\nXML document structures must start")
    // Basic validation accepts the same unknown element that strict validation rejects.
    has(call("POST", "validateXmlBasic", unknown, "Accept" -> "text/plain"), 200, "Valid (basic validation)")
    has(call("POST", "xml2tethysl", xml), 200, "mission waypoint_legacy {", "set Guidance:Waypoint.speed = Speed")
    has(call("POST", "xml2tethysl", "<Mission"), 400, "1:9:\nXML document structures must start")
    // A parse failure in prettifyXml still answers 200, with an `error` key.
    has(call("POST", "prettifyXml", "<a>"), 200, "\"error\" : ")
  }

  @Test def updateBaseInfo(): Unit = {
    val defs = new File(home, "baseInfo/tethysDefs.json")
    // An empty defs file forces the update to regenerate it, which the next lines check.
    sutl.stringToFile("[]", defs)
    has(call("POST", "updateBaseInfo"), 200, "\"RegenerateBaseInfoResultOk\"", "\"totalDefs\" : 13", "\"Already up to date.\"")
    assertTrue(sutl.loadFile(defs).contains("\"id\": \"Waypoint.latitude\""))

    // a behavior pushed to the application clone's origin reaches the compiler of the same server run
    val (application, push) = (new File(home, "clones/lrauv-application"), new File(scratch, "push"))
    def git(dir: File, args: String*) = Process(Seq("git", "-C", dir.getPath, "-c", "user.name=t", "-c", "user.email=t@localhost") ++ args).!!
    val hold = sutl.loadFile(legacy).replaceAll("(?s)<Guidance:Waypoint>.*</Guidance:Waypoint>",
      "<Guidance:Hold><Setting><Guidance:Hold.radius/><Units:meter/><Value>5</Value></Setting></Guidance:Hold>")
    // The conversion makes the compiler load base info before the push, so a later success shows
    // that it picked up the update.
    call("POST", "xml2tethysl", hold) // the compiler's base info is loaded before the push
    // The push goes through a separate clone of the bare origin, so the server's application clone
    // only gets the change by pulling.
    git(scratch, "clone", "-q", s"$application.git", push.getPath)
    sutl.stringToFile("namespace HoldIF\n{\n    static const Str NAME(\"Hold\", \"Holds.\");\n" +
      "    static const SettingURI RADIUS_SETTING(\"radius\", \"Hold radius.\", Units::METER);\n}\n", new File(push, "Source/guidanceModule/HoldIF.h"))
    val xsd = new File(push, "Xml/Guidance.xsd")
    // The new elements are added to the XSD next to the new header.
    sutl.stringToFile(sutl.loadFile(xsd).replace("</xs:schema>",
      "<xs:element name=\"Hold\" type=\"GuidanceBehaviorType\"/><xs:element name=\"Hold.radius\" type=\"SettingType\"/></xs:schema>"), xsd)
    git(push, "add", "-A")
    git(push, "commit", "-qm", "Hold")
    git(push, "push", "-q", "origin", "master")
    try {
      // The update pulls the new commit and parses HoldIF.h.
      has(call("POST", "updateBaseInfo"), 200, "HoldIF.h")
      // The radius setting resolves with the header's meter units.
      has(call("POST", "xml2tethysl", hold), 200, "set Guidance:Hold.radius = 5 meter")
    } finally { // the clones and the cache as before, for the other tests
      // The order matters: origin is forced back one commit, the local clone is reset to match,
      // and the cache is regenerated from the restored clone.
      git(push, "push", "-qf", "origin", "HEAD~1:master")
      git(application, "reset", "-q", "--hard", "HEAD~1")
      call("POST", "updateBaseInfo")
    }
  }

  @Test def secondInstance(): Unit = {
    // The local token service is started with the same client id and secret that the second home's
    // config uses.
    val signIn = bitbucketoauth.AccessTokenService.start(freePort(), "client", "secret")
    val port = freePort()
    val second = new File(scratch, "second")
    new File(second, "baseInfo").mkdirs()
    Files.copy(new File(home, "baseInfo/tethysMeta.json").toPath, new File(second, "baseInfo/tethysMeta.json").toPath)
    // The second home starts with copied meta and empty caches, so its cache can only match the
    // first home's after its own update.
    Seq("tethysDefs" -> "[]", "units" -> "[]", "elementUris" -> "{}").foreach((n, t) => sutl.stringToFile(t, new File(second, s"baseInfo/$n.json")))
    // `${tethysl.home}` is escaped so that the config file holds the placeholder literally;
    // remote.tethyslServiceBaseUrl points at the first server.
    sutl.stringToFile(s"""tethysl { baseInfo = $${tethysl.home}/baseInfo, server.httpInterface = "127.0.0.1", remote.tethyslServiceBaseUrl = "$base"
      bitbucket { clientId = client, secret = secret, accessTokenUrl = "http://127.0.0.1:${signIn.getAddress.getPort}/site/oauth2/access_token" } }""",
      new File(second, "tethysl.conf"))
    // Runs Main in a child JVM under the second home, with all output going to `<command>.log` in
    // that home.
    def main(args: String*) = {
      val java = new ProcessBuilder(Seq(s"${sys.props("java.home")}/bin/java", "-cp", sys.props("java.class.path"), "org.pritador.tethysl.Main") ++ args*)
      java.environment().put("TETHYSL_HOME", second.getPath)
      java.redirectErrorStream(true).redirectOutput(new File(second, s"${args.head}.log")).start()
    }
    assertEquals(0, main("info", "--update").waitFor())
    Seq("tethysDefs", "units", "elementUris").foreach(n => assertEquals(n, sutl.loadFile(new File(home, s"baseInfo/$n.json")),
      sutl.loadFile(new File(second, s"baseInfo/$n.json"))))
    // `--enter` makes the server stop when a line arrives on its stdin, which the test sends at
    // the end.
    val server = main("http-server", "--port", port.toString, "--enter")
    try {
      val url = s"http://127.0.0.1:$port/bb/"
      val tokens = call("GET", url + "authcode?code=c")
      has(tokens, 200, "\"expires_in\" : 7200", "\"refresh_token\" : \"")
      // Reusing the same code fails, and the response carries an empty refresh token.
      has(call("GET", url + "authcode?code=c"), 200, "Exception in getAccessTokenUsingCode request", "\"refresh_token\" : \"\"")
      // The refresh token is taken from the first response's JSON text with a regex.
      has(call("GET", url + "atok?refreshToken=" + "\"refresh_token\" : \"(.+)\"".r.findFirstMatchIn(tokens._2).get.group(1)), 200, "\"expires_in\" : 7200")
      has(call("GET", url + "atok?refreshToken=r"), 200, "Exception in refreshAccessToken request")
      server.getOutputStream.write('\n')
      server.getOutputStream.flush()
      // The newline must stop the server within 30 seconds; destroy in finally covers a failure.
      assertTrue("--enter: stops on Enter", server.waitFor(30, SECONDS))
    } finally { server.destroy(); signIn.stop(0) }
  }
}

object HttpServiceTest {
  /**
   * One client, shared by every request of every test.
   */
  private val client = HttpClient.newHttpClient
  /**
   * Port 0 lets the OS pick an unused port; the socket is closed so that the caller can bind that
   * port.
   */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** launchServer returns at once, leaving the server bound. */
  lazy val base: String = {
    // The home is rebuilt before the server reads it.
    ready
    val port = freePort()
    HttpServer.launchServer("127.0.0.1", port, enterToStop = false)
    s"http://127.0.0.1:$port"
  }

  def get(path: String): (Int, String) = call("GET", path)

  /** A path is on the sample home's server, a URL elsewhere; retried while the server is not bound yet. */
  def call(method: String, path: String, body: String = "", headers: (String, String)*): (Int, String) = {
    // An argument that starts with `http` is used as a full URL; anything else is taken as
    // relative to the shared server.
    val request = HttpRequest.newBuilder(URI.create(if (path.startsWith("http")) path else s"$base/$path"))
      .method(method, HttpRequest.BodyPublishers.ofString(body))
    headers.foreach(request.header(_, _))
    // Only ConnectException is retried: up to 100 times, 200 ms apart, about 20 seconds in all.
    // Other failures propagate at once.
    def send(tries: Int): HttpResponse[String] =
      try client.send(request.build, HttpResponse.BodyHandlers.ofString)
      catch { case _: ConnectException if tries > 0 => Thread.sleep(200); send(tries - 1) }
    val response = send(100)
    (response.statusCode, response.body)
  }
}

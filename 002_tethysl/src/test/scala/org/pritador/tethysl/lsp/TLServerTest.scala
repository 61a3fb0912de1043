/*
 * Drives one in-process TLServer through lsp4j over two NIO pipes, with ExampleClient's
 * EditorClient on the other end, against a temporary copy of the lrauv-application tree. The
 * companion object builds the workspace, connects and initializes the server once, and offers
 * helpers to open or change a document and wait for its diagnostics. Every test shares that
 * server, its documents and the client's queues, so tests that flip a server-wide option flip it
 * back in finally. The last test instead starts the command-line server as a separate process.
 */
package org.pritador.tethysl.lsp

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.launch.LSPLauncher
import org.junit.Assert._
import org.junit.Test
import org.pritador.tethysl.lsp.ExampleClient._
import org.pritador.tethysl.lsp.server.TLServer

import java.nio.channels.{Channels, Pipe}
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters._

/** One TLServer, joined to the example client by lsp4j's launchers on piped streams, for all tests. */
object TLServerTest {

  /** A copy of the stand-in tree, with `Missions/`, as the workspace folder, in a folder whose name holds a space. */
  val workspace: Path = {
    // createTempDirectory adds a random name, and the "my missions" level puts a space into every
    // document URI.
    val to = Files.createDirectories(Files.createTempDirectory("lsp").resolve("my missions")).resolve("lrauv-application")
    // Files.walk lists each directory before its contents, so copying a directory creates it empty
    // before its files are copied into it.
    Files.walk(Paths.get("stubs/lrauv-application")).forEach(f => Files.copy(f, to.resolve(Paths.get("stubs/lrauv-application").relativize(f))))
    to
  }

  // Keeps logging at warnings and above for the whole JVM.
  scribe.Logger.root.withMinimumLevel(scribe.Level.Warn).replace()
  val client = new EditorClient

  val server = {
    // toServer carries the client's bytes and toClient carries the replies; each side reads from
    // one pipe's source and writes to the other pipe's sink.
    val (toServer, toClient) = (Pipe.open(), Pipe.open())
    val tlServer = new TLServer
    val launcher = LSPLauncher.createServerLauncher(tlServer, Channels.newInputStream(toServer.source), Channels.newOutputStream(toClient.sink))
    // The server gets its client proxy before listening starts, so it has somewhere to publish
    // from the first message on.
    tlServer.connect(launcher.getRemoteProxy)
    launcher.startListening()
    val proxy = connect(client, Channels.newInputStream(toClient.source), Channels.newOutputStream(toServer.sink))
    // Initialization is awaited once here, and the tests never send initialize again.
    proxy.initialize(initializeParams(workspace.toFile)).get
    proxy
  }

  val mission =
    """mission m {
      |  behavior Guidance:Waypoint {
      |    run in sequence
      |    set Guidance:Waypoint.latitude = 36.8 degree
      |    set speed = 1 meter_per_second
      |  }
      |  insert "Insert/Drift"
      |}
      |""".stripMargin

  /**
   * Each name maps to Missions/<name>.tethysl in the copy; the text is sent through the protocol
   * and is not written to that path.
   */
  def uri(name: String): String = workspace.resolve(s"Missions/$name.tethysl").toUri.toString

  /** Opens (or changes) a document and returns the diagnostics published for it. */
  def publish(name: String, text: String, version: Int = 1): PublishDiagnosticsParams = {
    // Version 1 opens the document, and any other version sends the whole text as a change, so
    // callers pass increasing versions for the same name.
    if (version == 1) server.getTextDocumentService.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(name), "tethysl", 1, text)))
    else server.getTextDocumentService.didChange(new DidChangeTextDocumentParams(
      new VersionedTextDocumentIdentifier(uri(name), version), List(new TextDocumentContentChangeEvent(text)).asJava))
    // Skips diagnostics published for other documents; if nothing arrives within 60 seconds, the
    // null from nextDiagnostics makes this line throw.
    Iterator.continually(client.nextDiagnostics()).find(_.getUri == uri(name)).get
  }

  def doc(name: String) = new TextDocumentIdentifier(uri(name))

  /** Position of the `n`th character of the first `part` in the mission. */
  def at(part: String, n: Int = 0): Position = position(mission, mission.indexOf(part) + n)

  /**
   * Blocks until the server answers the command.
   */
  def command(id: String): Unit = server.getWorkspaceService.executeCommand(new ExecuteCommandParams(id, List().asJava)).get
}

class TLServerTest {
  import TLServerTest._

  @Test def diagnosticsAtTheErrorForTheDocumentUriClearedWhenFixed(): Unit = {
    val d = publish("diag", mission.replace("set speed", "set sped"))
    assertEquals(uri("diag"), d.getUri)
    assertEquals(new Range(new Position(4, 8), new Position(4, 12)), d.getDiagnostics.get(0).getRange)
    assertTrue(d.getDiagnostics.get(0).getMessage.contains("sped"))
    // Version 2 sends the correct text again, and the earlier error must be cleared with an empty
    // list.
    assertEquals(List(), publish("diag", mission, 2).getDiagnostics.asScala)
    val syntax = publish("diag", mission.replace("speed =", "speed = ="), 3).getDiagnostics.get(0)
    assertEquals(4, syntax.getRange.getStart.getLine)
    // The message quotes the text found at the failure, followed by the expected terminals.
    assertTrue(syntax.getMessage.startsWith("Found: = 1 meter\nExpected: "))
    val onEmptyLine = publish("diag", mission.replace("  behavior", "  timeout duration=\n\n  behavior"), 4).getDiagnostics.get(0)
    assertEquals(new Position(2, 0), onEmptyLine.getRange.getStart)
  }

  @Test def completionOffersBehaviorsThenTheirSettings(): Unit = {
    publish("complete", mission)
    def labels(p: Position) = server.getTextDocumentService.completion(new CompletionParams(doc("complete"), p)).get.getLeft.asScala.map(_.getLabel).toSet
    // At the start of the behavior name, the candidates are all the behaviors.
    assertEquals(Set("Guidance:Waypoint", "Guidance:Wait"), labels(at("Guidance")))
    // At "speed" inside the Waypoint block, the candidates are that behavior's short setting
    // names.
    assertEquals(Set("latitude", "longitude", "speed", "captureRadius"), labels(at("speed")))
  }

  @Test def hoverShowsTheDocsOfKeywordBehaviorSettingAndUnit(): Unit = {
    publish("hover", mission)
    def hover(p: Position) = Option(server.getTextDocumentService.hover(new HoverParams(doc("hover"), p)).get).map(_.getContents.getRight.getValue)
    // at("behavior", 7) is the last letter of the first "behavior" keyword in the mission.
    assertTrue(hover(at("behavior", 7)).get.contains("Refers to a compiled behavior"))
    assertTrue(hover(at("Guidance:Waypoint")).get.contains("Invoked behavior"))
    assertTrue(hover(at("speed", 4)).get.contains("Commanded speed"))
    assertTrue(hover(at("meter_per_second")).get.contains("Unit `meter_per_second`"))
    // The first " behavior" starts at an indentation space, where there is nothing to hover.
    assertEquals(None, hover(at(" behavior")))
  }

  @Test def definitionOfASettingIsItsHeaderLine(): Unit = {
    publish("definition", mission)
    val location = server.getTextDocumentService.definition(new DefinitionParams(doc("definition"), at("speed"))).get.getLeft.get(0)
    // The header is the workspace copy's file, so the expected URI carries the escaped space.
    val header = workspace.resolve("Source/guidanceModule/WaypointIF.h")
    assertEquals(header.toUri.toString, location.getUri)
    assertTrue(Files.readAllLines(header).get(location.getRange.getStart.getLine).contains("\"speed\""))
  }

  @Test def documentSymbolIsTheMissionOutline(): Unit = {
    publish("symbols", mission)
    val outline = server.getTextDocumentService.documentSymbol(new DocumentSymbolParams(doc("symbols"))).get.get(0).getRight
    assertEquals("m", outline.getName)
    assertEquals(List("Guidance:Waypoint", "Insert/Drift"), outline.getChildren.asScala.map(_.getName))
  }

  @Test def formattingPrettifiesAndHonoursSimplifySettings(): Unit = {
    publish("format", mission.replace("  run", "run"))
    def format() = server.getTextDocumentService.formatting(new DocumentFormattingParams(doc("format"), new FormattingOptions(2, true))).get.get(0).getNewText
    // Formatting indents the run line under the behavior, adds a blank line after it and shortens
    // the latitude setting to its bare name.
    assertTrue(format().contains("    run in sequence\n\n    set latitude = 36.8 degree\n"))
    // The command flips a server-wide option, and finally flips it back for the other tests
    // sharing this server.
    command("tethysl.simplifyBehaviorSettings")
    try assertTrue(format().contains("set Guidance:Waypoint.latitude = 36.8 degree"))
    finally command("tethysl.simplifyBehaviorSettings")
  }

  @Test def commandsReloadBaseInfoAndGenerateXml(): Unit = {
    // a setting added to the tree after a mission with an insert was compiled
    publish("reload", mission)
    val header = workspace.resolve("Source/guidanceModule/WaitIF.h")
    // Adds a tolerance setting to the copied Wait header ahead of its closing brace.
    Files.writeString(header, Files.readString(header).replace("}", "    static const SettingURI TOL_SETTING(\"tolerance\", \"Close enough.\", Units::SECOND);\n}"))
    val xsd = workspace.resolve("Xml/Guidance.xsd")
    // The schema gets a matching Wait.tolerance element, so the new setting appears in both the
    // header and the schema.
    Files.writeString(xsd, Files.readString(xsd).replace("</xs:schema>", "  <xs:element name=\"Wait.tolerance\" type=\"SettingType\"/>\n</xs:schema>"))
    command("tethysl.reloadBaseInfo")
    // A null from a timed-out poll fails assertNotNull.
    assertNotNull(Iterator.continually(client.messages.poll(60, TimeUnit.SECONDS)).find(m => m == null || m.contains("reloaded")).get)
    val waiting = "mission w {\n  behavior Guidance:Wait {\n    set tolerance = 2 second\n  }\n}\n"
    // The new setting is accepted without diagnostics, which shows the reload took effect.
    assertEquals(List(), publish("waiting", waiting).getDiagnostics.asScala)
    val tolerance = position(waiting, waiting.indexOf("tolerance"))
    assertTrue(server.getTextDocumentService.completion(new CompletionParams(doc("waiting"), tolerance)).get.getLeft.asScala.exists(_.getLabel == "tolerance"))
    assertTrue(server.getTextDocumentService.hover(new HoverParams(doc("waiting"), tolerance)).get.getContents.getRight.getValue.contains("Close enough."))
    val definition = server.getTextDocumentService.definition(new DefinitionParams(doc("waiting"), tolerance)).get.getLeft.get(0).getRange.getStart
    assertTrue(Files.readAllLines(header).get(definition.getLine).contains("TOL_SETTING"))
    publish("xml", mission)
    command("tethysl.toggleGenerateXml")
    // With XML generation on, the change to version 2 makes the server write XML next to the
    // document; finally switches generation off again.
    try publish("xml", mission, 2)
    finally command("tethysl.toggleGenerateXml")
    // EditorClient.applyEdit queues the path it wrote, here Missions/xml.tx.
    assertEquals(workspace.resolve("Missions/xml.tx"), client.written.poll(60, TimeUnit.SECONDS))
    assertTrue(Files.readString(workspace.resolve("Missions/xml.tx")).contains("<Guidance:Waypoint.speed/>"))
  }

  /** The program as an editor starts it, on a plain folder with LRAUV_APP_DIR: stdout carries only the protocol. */
  @Test def serverProgramEndsWithZeroAfterShutdownAndExit(): Unit = {
    // Creates plain/Insert next to the workspace and copies Drift.tethysl into it, so the opened
    // mission's insert "Insert/Drift" has a file under the server's working directory.
    val folder = Files.createDirectories(workspace.getParent.resolve("plain/Insert"))
    Files.copy(workspace.resolve("Missions/Insert/Drift.tethysl"), folder.resolve("Drift.tethysl"))
    val builder = new ProcessBuilder(s"${System.getProperty("java.home")}/bin/java", "-cp",
      System.getProperty("java.class.path"), "org.pritador.tethysl.cli.CliMain", "lsp-server").directory(folder.getParent.toFile)
    // The plain folder holds no base sources, so LRAUV_APP_DIR points the process at the copied
    // tree.
    builder.environment.put("LRAUV_APP_DIR", workspace.toString)
    val process = builder.start()
    val editor = new EditorClient
    val proxy = connect(editor, process.getInputStream, process.getOutputStream)
    proxy.initialize(initializeParams(folder.getParent.toFile)).get
    val file = folder.getParent.resolve("m.tethysl").toUri.toString
    proxy.getTextDocumentService.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(file, "tethysl", 1, mission)))
    // An empty list shows the process found both the base information and the inserted file.
    assertEquals(List(), editor.nextDiagnostics().getDiagnostics.asScala)
    proxy.shutdown().get
    proxy.exit()
    // shutdown came before exit, so 0 is the expected exit code.
    assertEquals(0, process.waitFor())
  }
}

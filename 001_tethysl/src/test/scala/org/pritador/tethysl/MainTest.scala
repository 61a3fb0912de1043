/*
 * Runs Main's subcommands in-process through TethysLHome.run and checks the captured,
 * color-stripped output for expected fragments. withoutHome and lspServer start a separate JVM
 * instead, and so does the second markdown check. All tests share the sample home that `ready`
 * rebuilds once per JVM, and they write their inputs into its scratch directory with `file`.
 */
package org.pritador.tethysl

import org.junit.Assert._
import org.junit.Test

import java.io.File
import TethysLHome._

class MainTest {

  // each job's workspace is the missions clone: the first compile of the JVM fixes where `insert`s resolve
  private def main(args: String*) = run(Main.main, args*)
  /**
   * Each fragment is checked on its own, and a failure message shows the whole output, so one run
   * can assert many unrelated lines.
   */
  private def has(out: String, parts: String*): Unit = parts.foreach(p => assertTrue(s"`$p` missing in:\n$out", out.contains(p)))
  /**
   * Re-read on every use from the stubs tree, relative to the working directory; tests build
   * broken variants by replacing `Guidance:Wait`.
   */
  private def drift = sutl.loadFile(new File("stubs/lrauv-application/Missions/Insert/Drift.tethysl"))

  @Test def config(): Unit = {
    // Both paths must point under the freshly made home, which shows that the config came from
    // TETHYSL_HOME.
    has(main("config"), s"missions: $missions", s"lrauv-application : $home/clones/lrauv-application")
    has(main("config", "--detailed"), "xsdBaseUrl = \"file:", "xsds = List(\"Guidance\", \"Sensor\")", "server = Some(ServerCfg(httpInterface = \"127.0.0.1\", httpPort = 7171))")
  }

  @Test def withoutHome(): Unit = {
    // This needs a child JVM because TethysLHome reads sys.env at init, and a variable can't be
    // unset in the running process.
    val java = new ProcessBuilder(s"${sys.props("java.home")}/bin/java", "-cp", sys.props("java.class.path"), "org.pritador.tethysl.Main", "config")
    // Only the child's copy of the environment loses the variable.
    java.environment().remove("TETHYSL_HOME")
    // The child's stderr is merged into stdout, so the reported error is the whole output.
    assertEquals("error: undefined env var TETHYSL_HOME", new String(java.redirectErrorStream(true).start().getInputStream.readAllBytes).trim)
  }

  @Test def lspServer(): Unit = {
    // The home must exist before the child starts, because the child inherits TETHYSL_HOME and
    // reads it.
    ready
    val java = new ProcessBuilder(s"${sys.props("java.home")}/bin/java", "-cp", sys.props("java.class.path"), "org.pritador.tethysl.Main", "lsp-server")
    val process = java.directory(scratch).start()
    val editor = new lsp.ExampleClient.EditorClient
    val proxy = lsp.ExampleClient.connect(editor, process.getInputStream, process.getOutputStream)
    // Any non-null hover capability is enough to show that the handshake worked.
    assertNotNull(proxy.initialize(lsp.ExampleClient.initializeParams(missions)).get.getCapabilities.getHoverProvider)
    // The misspelled behavior name makes the server publish a diagnostic for the opened document.
    proxy.getTextDocumentService.didOpen(new org.eclipse.lsp4j.DidOpenTextDocumentParams(
      new org.eclipse.lsp4j.TextDocumentItem(new File(missions, "m.tethysl").toPath.toUri.toString, "tethysl", 1, drift.replace("Guidance:Wait", "Guidance:Waitt"))))
    has(editor.nextDiagnostics().getDiagnostics.toString, "Guidance:Waitt: Undefined behavior")
    // Shutdown is awaited before exit; the exit code of 0 checks that the server stopped cleanly.
    proxy.shutdown().get
    proxy.exit()
    assertEquals(0, process.waitFor())
  }

  @Test def compile(): Unit = {
    val semantic = file("Semantic.tethysl", drift.replace("Guidance:Wait", "Guidance:Waitt"))
    val syntax = file("Syntax.tethysl", "mission m {\n  foo =\n}")
    // One run covers a semantic error, a syntax error and the missing name `None`, which is
    // reported with `.tethysl` appended; `--xml Science/waypoint` produces the `.tx` file checked
    // below.
    val out = main("compile", "--missions-dir", missions.getPath, "--xml", "Science/waypoint", semantic.getPath, syntax.getPath, "None")
    has(out, "   OK\n   ==> generated xml written out to", "Guidance:Waitt: Undefined behavior",
      "  behavior Guidance:Waitt {\n___________^^^^^^^^^^^^^^", "Syntax error: 2:3\n  foo =\n__^", "Found: foo =", "Expected: test_code |",
      "None.tethysl: file not found")
    assertTrue(new File(missions, "Science/waypoint.tx").isFile)
    val pretty = file("Pretty.tethysl", drift)
    // `--prettify` rewrites the file in place, so its text must then differ from the unformatted
    // drift source.
    has(main("compile", "--missions-dir", missions.getPath, "--prettify", pretty.getPath), "OK", "file reformatted")
    assertNotEquals(drift.trim, sutl.loadFile(pretty).trim)
  }

  @Test def prettify(): Unit = {
    val f = file("Drift.tethysl", drift)
    // The three runs depend on their order: `--show` leaves the file alone, `--update` writes it,
    // and only then does a plain run report it as already pretty.
    has(main("prettify", "--missions-dir", missions.getPath, "--show", f.getPath, "None"), "reformatting OK (file not updated)", "\"\"\"\n      How long to drift.",
      "None.tethysl: file not found")
    has(main("prettify", "--missions-dir", missions.getPath, "--update", f.getPath), "file reformatted")
    has(main("prettify", "--missions-dir", missions.getPath, f.getPath), "Already pretty")
  }

  @Test def markdown(): Unit = {
    val dir = new File(scratch, "md")
    // `--all` renders both sample missions, so the count is 2.
    has(main("markdown", "--markdown-dir", dir.getPath, "--missions-dir", missions.getPath, "--all"), "Num files processed and saved: 2")
    has(sutl.loadFile(new File(dir, "Insert/Drift.md")), "**Aggregate ID**: `Drift`", "**Inserted by**:\n\n- [`Science/waypoint`](../../Science/waypoint)",
      "### WaitTime\n\n```tethysl\nWaitTime = 5 minute\n```\n\nHow long to drift.", "### [`Guidance:Wait`](../../../behaviors/Guidance/Wait)")
    // links between missions at different depths climb from the page holding them (own JVM: the job sets the workspace)
    val links = new File(scratch, "links/Sub")
    links.mkdirs()
    sutl.stringToFile("mission Top {\n  insert \"Sub/Loiter\"\n}\n", new File(links.getParent, "Top.tethysl"))
    sutl.stringToFile(drift, new File(links, "Loiter.tethysl"))
    // Top sits at the root and Loiter one level down, so the links differ in depth:
    // `../Sub/Loiter` from Top and `../../Top` from Loiter.
    tethysl2xml.TxMainTest.run("org.pritador.tethysl.Main", "markdown", "--markdown-dir", s"$scratch/links-md", "--missions-dir", links.getParent, "--all")
    has(sutl.loadFile(new File(scratch, "links-md/Top.md")) + sutl.loadFile(new File(scratch, "links-md/Sub/Loiter.md")),
      "### [`Sub/Loiter`](../Sub/Loiter)", "- [`Top`](../../Top)")
  }

  @Test def fromXml(): Unit = {
    val xml = new File(missions, "Science/waypoint_legacy.xml")
    // The output name is the XML file's base name plus `.tethysl`, placed in `--dest-dir`.
    has(main("from-xml", xml.getPath, "--dest-dir", scratch.getPath), s"$xml => $scratch/waypoint_legacy.tethysl")
    has(sutl.loadFile(new File(scratch, "waypoint_legacy.tethysl")), "mission waypoint_legacy {", "set Guidance:Waypoint.speed = Speed")
    // Without `--dest-dir`; only the position prefix of the parse error is checked.
    has(main("from-xml", file("bad.xml", "<Mission xmlns=\"Tethys\"><Bad/></Mission>").getPath), "bad.xml: 1:")
  }

  @Test def validateXml(): Unit = {
    has(main("validate-xml", "--base-dir", missions.getPath, "--all", "--no-progress"), "Total checked: 1   Valid: 1 ✅   Invalid: 0")
    file("invalid.xml", "<Mission xmlns=\"Tethys\"><Bad/></Mission>")
    // Each listed file is reported separately: a schema error, a missing file and a valid file.
    has(main("validate-xml", "--base-dir", scratch.getPath, "--strict", "--files", "invalid.xml", "none.xml", s"$missions/Science/waypoint_legacy.xml"),
      "invalid.xml: 1:", "cvc-elt.1.a", "File not found: ", "waypoint_legacy.xml: OK!")
  }

  @Test def info(): Unit = {
    // The counts come from the sample baseInfo; 2 behaviors plus 11 non-behaviors give the
    // totalDefs of 13 checked below.
    has(main("info", "--summary"), "Behaviors: 2", "Non-behaviors: 11", "Units: 11")
    has(main("info"), "Behavior:  QID(prefix = \"Guidance\", id = \"Waypoint\")", "id = \"Waypoint.latitude\"", "Unit:  kilometer  (Base: meter)")
    val cache = Seq("tethysDefs", "units", "elementUris").map(n => new File(home, s"baseInfo/$n.json"))
    // Emptying all three cache files means the later content checks can pass only if `--update`
    // regenerated them.
    cache.foreach(sutl.stringToFile("[]", _))
    has(main("info", "--update"), "RUNNING List(git, pull, origin, master) under", "Already up to date.", "RegenerateBaseInfoResultOk(",
      "numberOfHeadersParsed = 3", "totalDefs = 13")
    has(cache.map(sutl.loadFile).mkString, "\"id\": \"Waypoint.latitude\",\n    \"prefix\": \"Guidance\"\n  },\n  \"unitType\": \"degree\"",
      "\"baseUnit\": \"meter\",\n  \"name\": \"kilometer\"", "\"id\": \"LAT_SETTING\",\n      \"name\": \"latitude\",\n      \"position\": {")
  }
}

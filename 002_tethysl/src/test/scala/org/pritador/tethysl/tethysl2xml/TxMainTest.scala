/*
 * Tests the TxMain command-line program end to end: each case launches it in a separate JVM with
 * the test classpath and checks the console text it prints. Every test instance first copies the
 * Science and Insert mission folders under lrauvDir into a fresh temporary Missions directory, so
 * compiles write their .tx files there and not into the source tree. The cases cover a successful
 * compile, whose XML is checked for expected fragments and then schema-validated; failing
 * compiles, which must point at the error and delete an older .tx; and the info command's
 * listings.
 */
package org.pritador.tethysl.tethysl2xml

import org.junit.Assert.*
import org.junit.Test
import org.pritador.tethysl.core.xml.XmlValidator

import java.io.File
import java.nio.file.{Files, Path}
import scala.io.Source

object TxMainTest {

  val lrauvDir = "stubs/lrauv-application"

  /** The stand-in missions, copied to a new `Missions` folder so the `.tx` files land there. */
  def copyMissions(): Path = {
    val dir = Files.createTempDirectory("tx").resolve("Missions")
    // Only these two subfolders are copied, and the target directory is new, so Files.copy never
    // meets an existing file.
    for sub <- Seq("Science", "Insert") do
      val from = new File(s"$lrauvDir/Missions/$sub").toPath
      Files.createDirectories(dir.resolve(sub))
      Files.list(from).forEach(f => Files.copy(f, dir.resolve(sub).resolve(f.getFileName)))
    dir
  }

  /** Runs a program in its own JVM, as the README starts it (a compile sets up the missions once per JVM). */
  def run(mainClass: String, args: String*): String = {
    val java = s"${System.getProperty("java.home")}/bin/java"
    // The child reuses this JVM's java.home and java.class.path, so it sees exactly the classes
    // the tests see; stderr is merged into stdout so error reports are captured as well.
    val process = new ProcessBuilder((Seq(java, "-cp", System.getProperty("java.class.path"), mainClass) ++ args)*)
      .redirectErrorStream(true).start()
    // readAllBytes returns only once the child closes its output; fansi strips the ANSI colour
    // codes so plain substrings such as "√" match. The exit status is never checked.
    fansi.Str(new String(process.getInputStream.readAllBytes)).plainText
  }
}

class TxMainTest {
  import TxMainTest.lrauvDir

  /**
   * JUnit builds a new instance for each test method, so every test gets its own copy of the
   * missions.
   */
  private val missions: Path = TxMainTest.copyMissions()

  private def run(args: String*): String = TxMainTest.run(classOf[TxMain].getName, args*)

  @Test def compileWritesValidXmlBesideTheSource(): Unit = {
    val file = missions.resolve("Science/waypoint.tethysl").toString
    assertTrue(run("compile", "--lrauv", lrauvDir, file).contains("√"))
    // The output path is the source path with the extension swapped, e.g. Science/waypoint.tethysl
    // becomes Science/waypoint.tx.
    val xml = Source.fromFile(file.replace(".tethysl", ".tx")).mkString
    for part <- Seq("""<Setting><Guidance:Waypoint.speed/><Arg Name="Speed"/></Setting>""",
      """<Setting><Guidance:Waypoint.captureRadius/><Units:kilometer/><Value>0.01</Value></Setting>""",
      """<Insert Filename="Insert/Drift.xml" Id="drift">""", """<RedefineArg Name="WaitTime"><Units:minute/><Value>10</Value></RedefineArg>""",
      """<Timeout Duration="P1H"/>""", "<When>", "<Universal:depth/>") do
      assertTrue(part, xml.contains(part))
    XmlValidator.schemaDir = new File(s"$lrauvDir/Xml")
    XmlValidator.validateScript(xml, true)
  }

  @Test def failedCompileShowsTheLineAndRemovesTheStaleXml(): Unit = {
    // outside the missions directory, so the error names the file by its own path
    val file = missions.getParent.resolve("bad.tethysl")
    // The stale file is written again before each case, so each case on its own shows that a
    // failed compile deletes it.
    val stale = missions.getParent.resolve("bad.tx")
    for (source, error) <- Seq("mission bad {\n  behavior Guidance:Waypnt {\n  }\n}" -> "Undefined behavior",
      "mission bad {\n  behavior Guidance:Wait {\n    set duration = \n  }\n}" -> "Syntax error") do
      Files.writeString(file, source)
      Files.writeString(stale, "stale")
      val out = run("compile", "--lrauv", lrauvDir, file.toString)
      // The output must show the error kind, the "--> path:" location header and a caret under the
      // offending column.
      assertTrue(out, out.contains(error) && out.contains(s"--> $file:") && out.contains("^"))
      assertFalse(stale.toFile.exists)
    // an empty source has no line to show
    Files.writeString(file, "")
    val out = run("compile", "--lrauv", lrauvDir, file.toString)
    // With no lines to point at, the location is reported as 0:0, followed by the expected start
    // tokens.
    assertTrue(out, out.contains("Syntax error") && out.contains(s"--> $file:0:0\nExpected: mission | aggregate"))
  }

  @Test def infoShowsBaseInfoAndUnknownIds(): Unit = {
    // One run mixes known and unknown ids, so a single output has to hold both the listings and
    // the "No such" messages.
    val out = run("info", "--lrauv", lrauvDir, "--behaviors", "--behavior", "Guidance:Nope", "--sensordef", "Sensor:CTD",
      "--elementuri", "Guidance:Waypoint.nope", "--abbreviations")
    for part <- Seq("Guidance:Waypoint", "total behaviors: 2", "No such behavior by ID: `Guidance:Nope`", "ElementURIs: 3",
      "No ElementURI by ID: `Guidance:Waypoint.nope`", "m/s              - meter_per_second") do
      assertTrue(part, out.contains(part))
  }
}

/*
 * The tests compile a mission built around a given body and extra arguments. They then look for
 * fragments in the generated XML, or compare the error code and suggestion list of a failed
 * compile. Each compile prepares a new compiler from the packaged base resources. The insert tests
 * rely on a temporary missions directory holding one mission, Sub.
 */
package org.pritador.tethysl.core.dsl

import org.junit.Assert.*
import org.junit.Test
import org.pritador.tethysl.core.{BaseResourcesJar, CompileResult, CompileResultFailure, CompileResultSuccess, Missions, TethysLCore}

import java.nio.file.Files

/** The semantic checks, on the packaged base info (behaviors Guidance:Waypoint and Guidance:Wait). */
class AstValidatorTest {

  private val missionsDir = Files.createTempDirectory("missions")
  // JUnit makes a new instance for each test method, so each test gets its own directory and
  // Missions instance.
  Missions.createInstance(missionsDir.toString, testing = true)
  // Sub's Depth is in meters. That is why redefining it in km passes, in seconds fails, and a
  // mission argument Depth in seconds conflicts with it.
  Files.writeString(missionsDir.resolve("Sub.tethysl"),
    "aggregate Sub {\n  arguments {\n    Depth = 2 meter\n  }\n  run while ( Universal:depth < Depth )\n}")

  private def compile(body: String, args: String = ""): CompileResult = {
    // Speed is always declared. That makes it appear in suggestion lists, and declaring it again
    // through args makes a duplicate.
    val source = s"mission m {\n  arguments {\n    Speed = 1 meter_per_second\n    $args\n  }\n$body\n}"
    TethysLCore.prepare(BaseResourcesJar).create().compile(TethysLSource(source, "m.tethysl"))
  }

  private def xml(body: String, args: String = ""): String = compile(body, args) match {
    case s: CompileResultSuccess => s.xml
    case f => throw new AssertionError(f.toString)
  }

  /** The error code and the suggestions of a failed compile */
  private def failure(body: String, args: String = ""): (String, Seq[String]) = compile(body, args) match {
    case f: CompileResultFailure => (f.errCode, f.expectedList)
    case s => throw new AssertionError(s"no failure: $s")
  }

  private def waypoint(setting: String) = s"behavior Guidance:Waypoint {\n  $setting\n}"

  @Test def units(): Unit = {
    // by name or abbreviation; kilometer has base unit meter like captureRadius
    assertTrue(xml(waypoint("set captureRadius = 2 km")).contains("<Units:kilometer/><Value>2</Value>"))
    // Both the unit's name and its abbreviation are offered for a misspelled unit.
    val (code, expected) = failure(waypoint("set captureRadius = 2 metre"))
    assertEquals("Invalid unit", code)
    assertTrue(expected.contains("meter") && expected.contains("m"))
    assertEquals("Incompatible units in assignment", failure(waypoint("set speed = 2 meter"))._1)
    assertEquals("Incompatible base units", failure(waypoint("set speed = Speed + 1 second"))._1)
  }

  @Test def settings(): Unit = {
    // The suggestions are compared as an exact sequence, so their order counts.
    assertEquals(("Invalid identifier for behavior setting", Seq("captureRadius", "distanceToWaypoint", "latitude", "longitude", "reached", "speed")),
      failure(waypoint("set sped = Speed")))
    assertEquals("Undefined behavior", failure("behavior Guidance:Waypnt {\n}")._1)
    // an output of the behavior goes to an output of the mission
    val out = xml("output {\n  Dist = 0 meter\n}\n" + waypoint("outputArg Dist = distanceToWaypoint"))
    assertTrue(out.contains("""<OutputArg Name="Dist"><Guidance:Waypoint.distanceToWaypoint/></OutputArg>"""))
  }

  @Test def arguments(): Unit = {
    assertTrue(xml(waypoint("set speed = Speed")).contains("""<Setting><Guidance:Waypoint.speed/><Arg Name="Speed"/></Setting>"""))
    // Lat comes in through args, so the suggestions are the mission's two arguments.
    assertEquals(("Undefined identifier", Seq("Lat", "Speed")), failure(waypoint("set latitude = Latitude"), "Lat = 1 degree"))
    assertEquals("Duplicate identifier", failure("", "Speed = 2 meter_per_second")._1)
    // an aggregate's own arguments, not those of a sibling
    assertEquals("Undefined identifier",
      failure("aggregate A {\n  arguments {\n    D = 1 meter\n  }\n}\naggregate B {\n  run while ( Universal:depth < D )\n}")._1)
    assertEquals(("Undefined prefixed identifier", Seq("Universal:depth", "Universal:latitude", "Universal:longitude",
      "Universal:sea_water_temperature")), failure("aggregate A {\n  run while ( Universal:dept < 1 meter )\n}"))
    // named like an element of an array, with a two-digit index
    assertEquals("Invalid variable name for array", failure("", "W[1..12] = {1..12 = 1 meter}\n    W10 = 1 meter")._1)
    // an explicit array assigned element by element, to an array whose name also starts the tag
    val assigned = xml("assign in sequence A = [3 meter, 4 meter]", "A[1..2] = [1 meter, 2 meter]")
    assertTrue(assigned, assigned.contains("""<Sequence/><Arg Name="A1"/><Units:meter/><Value>3</Value>""") &&
      assigned.contains("""<Sequence/><Arg Name="A2"/><Units:meter/><Value>4</Value>"""))
  }

  @Test def macroAggregateIds(): Unit =
    assertEquals("Unknown macro identifier", failure("macro $i = 1..2 {\n  aggregate Leg$ {\n  }\n}")._1)

  @Test def xmlEscapesText(): Unit = {
    val out = xml("aggregate A {\n  \"\"\"Fish & chips\"\"\"\n}\nsyslog important \"a & b\"")
    // loadString throws if an ampersand was left unescaped, which fails the test.
    scala.xml.XML.loadString(out)
    assertTrue(out, out.contains("Fish &amp; chips") && out.contains(">a &amp; b</Syslog>"))
  }

  @Test def inserts(): Unit = {
    // The id makes Sub's arguments reachable with the prefix sub:, and call refId names that id.
    val ok = xml("insert \"Sub\" id=\"sub\" {\n  redefineArg Depth = 3 km\n}\ncall refId=\"sub\"\n" +
      "aggregate A {\n  run when ( sub:Depth > 1 meter )\n}")
    assertTrue(ok.contains("""<Insert Filename="Sub.xml" Id="sub">""") && ok.contains("""<Arg Name="sub:Depth"/>"""))
    assertEquals(("Not a variable in the inserted file", Seq("Depth")), failure("insert \"Sub\" {\n  redefineArg Dpth = 3 meter\n}"))
    assertEquals("Incompatible units in assignment", failure("insert \"Sub\" {\n  redefineArg Depth = 3 second\n}")._1)
    assertEquals("Mission not found for insert", failure("insert \"Nope\"")._1)
    // For an unknown call target, the aggregate and the inserted file are offered.
    assertEquals(("Invalid call", Seq("A", "Sub")), failure("insert \"Sub\"\naggregate A {\n}\ncall refId=\"B\""))
    // units of the inserting file's argument and the inserted file's argument of the same name
    assertEquals("Conflicting variable definition", failure("insert \"Sub\"", "Depth = 1 second")._1)
  }
}

/*
 * Translates mission XML into TethysL text with Xml2TethysL over the packaged base info and checks
 * the exact result. The input covers comments, descriptions, arguments, outputs, a timeout with a
 * syslog body, a behavior with a run group and settings, an insert and an aggregate with a When
 * condition. The main case also compiles the generated text for syntax only. A smaller case covers
 * an Assign with and without a value, and whitespace between Syslog children.
 */
package org.pritador.tethysl.core.xml

import org.junit.Assert.*
import org.junit.Test
import org.pritador.tethysl.core.{BaseResourcesJar, ParseResultSuccessBase, TethysLCore}
import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.xml.simple.Xml2TethysL

import scala.io.Source

/** The translation rules from mission XML to TethysL, on the packaged base info. */
class Xml2TethysLTest {

  /**
   * A single TethysLCore built from the jar resources serves both the translator and the syntax
   * check.
   */
  private val tethysl = TethysLCore.prepare(BaseResourcesJar).create()

  @Test def missionXmlBecomesTethysLThatParses(): Unit = {
    val xml =
      """<Mission xmlns="Tethys" xmlns:Guidance="Tethys/Guidance" xmlns:Units="Tethys/Units" xmlns:Universal="Tethys/Universal" Id="m">
        |  <!-- a comment -->
        |  <Description>Go.</Description>
        |  <DefineArg Name="Speed"><Units:meter_per_second/><Value>1.0</Value></DefineArg>
        |  <DefineOutput Name="Done"><False/></DefineOutput>
        |  <Timeout Duration="P1H"><Syslog Severity="Important">Depth <Universal:depth/><Units:meter/></Syslog></Timeout>
        |  <Guidance:Waypoint Id="way one">
        |    <Sequence Repeat="2"/>
        |    <Setting><Guidance:Waypoint.speed/><Arg Name="Speed"/></Setting>
        |    <Setting><Guidance:Waypoint.latitude/><Units:degree/><Value>36.8</Value></Setting>
        |  </Guidance:Waypoint>
        |  <Insert Filename="Insert/Drift.xml" Id="drift"><RedefineArg Name="WaitTime"><Units:minute/><Value>10</Value></RedefineArg></Insert>
        |  <Aggregate Id="Deep">
        |    <When><Universal:depth/><Gt><Units:meter/><Value>1</Value></Gt></When>
        |    <Guidance:Wait><Parallel/></Guidance:Wait>
        |  </Aggregate>
        |</Mission>""".stripMargin
    val tethyslText = new Xml2TethysL(tethysl)(Source.fromString(xml))
    // Layout is normalized before comparing: trailing whitespace is removed, every run of two or
    // more spaces becomes one, and blank lines are dropped. So "    set x" compares as " set x",
    // and indentation depth is not checked.
    val lines = tethyslText.split("\n").map(_.replaceFirst("\\s+$", "").replaceAll("  +", " ")).filter(_.trim.nonEmpty).mkString("\n")
    // The expected text shows the rules: the Id "way one" becomes way_one, and the Insert file
    // loses ".xml" but keeps its quotes. A Sequence with Repeat becomes repeat=2, and a When
    // becomes a run when line.
    assertEquals(
      """mission m {
        | # a comment
        | '''
        | Go.
        | '''
        | arguments {
        | Speed = 1.0 meter_per_second
        | }
        | output {
        | Done = false
        | }
        | timeout duration=P1H {
        | syslog important "Depth " + Universal:depth~meter
        | }
        | behavior Guidance:Waypoint id="way_one" {
        | run in sequence repeat=2
        | set Guidance:Waypoint.speed = Speed
        | set Guidance:Waypoint.latitude = 36.8 degree
        | }
        | insert "Insert/Drift" id="drift" {
        | redefineArg WaitTime = 10 minute
        | }
        | aggregate Deep {
        | run when ( Universal:depth > 1 meter )
        | behavior Guidance:Wait {
        | run in parallel
        | }
        | }
        |}""".stripMargin.replace("'''", "\"\"\""), lines)
    // The translation has to be accepted by the parser; onlySyntax = true limits the check to
    // syntax.
    assertTrue(tethysl.compile(TethysLSource(tethyslText, "m.tethysl"), onlySyntax = true).isInstanceOf[ParseResultSuccessBase])
  }

  @Test def optionalPartsAndLayout(): Unit = {
    // Wraps a body in a minimal Mission element with the Units and Universal namespaces, and trims
    // the result so the expected strings carry no trailing newline.
    def translate(body: String) = new Xml2TethysL(tethysl)(Source.fromString(
      s"""<Mission xmlns="Tethys" xmlns:Units="Tethys/Units" xmlns:Universal="Tethys/Universal" Id="m">$body</Mission>""")).trim
    // an Assign without its optional run group
    assertEquals("mission m {\n  assign Speed = 2 meter_per_second\n}",
      translate("""<Assign><Arg Name="Speed"/><Units:meter_per_second/><Value>2</Value></Assign>"""))
    // With no unit and no value, an Assign becomes touch instead of assign.
    assertEquals("mission m {\n  touch Speed\n}", translate("""<Assign><Arg Name="Speed"/></Assign>"""))
    // the layout between a Syslog's children adds no fragments
    assertEquals("mission m {\n  syslog important \"Depth \" + Universal:depth~meter\n}",
      translate("<Syslog Severity=\"Important\">Depth <Universal:depth/>\n  <Units:meter/>\n</Syslog>"))
  }
}

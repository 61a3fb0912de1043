/*
 * Checks that base information read from the lrauv-application tree on disk matches the same
 * information read from the packaged jar resources, and that a units source that cannot be parsed
 * is reported instead of stopping the build. The first test builds a BaseInfo from the directory
 * and checks modules, element positions and descriptions, behaviors, sensors, universals and units
 * on the global instance. It then compares a snapshot of every collection with one taken from the
 * jar. The second test writes a broken units file into a temporary tree and captures console
 * output.
 */
package org.pritador.tethysl.core.info

import org.junit.Assert.*
import org.junit.Test
import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesJar, Position}
import org.pritador.tethysl.core.dsl.QID

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files
import scala.io.Source

class BaseInfoTest {

  /**
   * The path is relative, so these tests expect the project folder as the working directory;
   * positionIn reads the same files the directory-based BaseInfo reads.
   */
  private val lrauvDir = "stubs/lrauv-application"

  /** Line and 1-based column of `word` in the stand-in file */
  private def positionIn(file: String, word: String): Position = {
    val lines = Source.fromFile(s"$lrauvDir/$file").getLines().toList
    // indexWhere gives the first line holding the word, or -1 if none does, and lines(-1) then
    // throws. For example, a word at index 4 on the third line gives Position(3, 5).
    val line = lines.indexWhere(_.contains(word))
    Position(line + 1, lines(line).indexOf(word) + 1)
  }

  /** All that a BaseInfo gives, read before another BaseInfo replaces the global instances. */
  private def everything(baseResources: BaseResources): List[Any] = {
    val baseInfo = new BaseInfo(baseResources)
    val cm = baseInfo.componentMan
    val um = baseInfo.universalMan
    // Each manager's ids are mapped to their definitions, so comparing two lists checks contents
    // and order together, not just the id sets.
    List(baseInfo.tethysDefs.moduleObjects, baseInfo.elementUriMan.allNamespaces, baseInfo.tethysDefs.getAllTethysDefs,
      baseInfo.tethysDefs.getBehaviors, cm.getBehaviorDefIds.map(cm.getBehaviorDef), cm.getSensorDefIds.map(cm.getSensorDef),
      um.universalNames.map(um.universalObject), baseInfo.unitMan.units)
  }

  @Test def dirAndPackagedResourcesGiveTheSameBaseInfo(): Unit = {
    val fromDir = everything(new BaseResourcesDir(lrauvDir))
    // This is read after the directory build, so the checks below apply to the BaseInfo made from
    // lrauvDir.
    val baseInfo = BaseInfo.instance

    assertEquals(Set("Guidance", "Sensor", "Universal"), baseInfo.tethysDefs.moduleObjects.keySet)
    val latitude = baseInfo.elementUriMan.getElementURI(QID("Guidance", "Waypoint.latitude")).get
    assertEquals(positionIn("Source/guidanceModule/WaypointIF.h", "LAT_SETTING"), latitude.position)
    assertEquals(Some("Latitude of the waypoint."), latitude.description)
    assertEquals(Seq("Guidance:Wait", "Guidance:Waypoint"), baseInfo.tethysDefs.getBehaviorIds.sorted)
    val waypoint = baseInfo.tethysDefs.getBehaviors("Guidance:Waypoint").map(s => s.symbol -> s.unitInfo.name).toMap
    assertEquals(Some("meter_per_second"), waypoint.get("Guidance:Waypoint.speed"))
    assertEquals(Some("bool"), waypoint.get("Guidance:Waypoint.reached"))
    assertEquals(Seq("distanceToWaypoint", "reached"),
      baseInfo.tethysDefs.getResolvedBehavior("Guidance:Waypoint").get.outputUris)
    assertEquals(Seq(CID("Sensor", "CTD")), baseInfo.componentMan.getSensorDefIds)
    assertEquals(Seq("verbosity", "temperature", "depth"),
      baseInfo.componentMan.getSensorDef(CID.fromString("Sensor:CTD")).get.elementURIs.map(_.name))
    assertEquals(Some(positionIn("Source/data/UniversalURI.cpp", "DEPTH").line),
      baseInfo.universalMan.universalObject("depth").flatMap(_.posLine))
    assertEquals(Some("meter"), baseInfo.unitMan.resolveUnitsName("km").flatMap(_.baseUnit))

    // The jar snapshot is taken last, after every check on BaseInfo.instance is done.
    assertEquals(fromDir, everything(BaseResourcesJar))
  }

  @Test def malformedUnitsAreReported(): Unit = {
    val dir = Files.createTempDirectory("lrauv").toFile
    val units = new File(dir, "Source/units/Units.cpp")
    units.getParentFile.mkdirs()
    // The two string literals inside METER(...) have no comma between them, and this is the
    // malformation the units reader must report.
    Files.writeString(units.toPath, "#include \"Units.h\"\nconst BaseUnit Units::METER(\"meter\" \"m\");\n")
    val out = new ByteArrayOutputStream()
    // Console.withOut redirects Scala's Console only inside the block, so the message lands in
    // out; the units list must come back empty rather than throwing.
    Console.withOut(out) {
      assertEquals(Seq.empty, new BaseInfo(new BaseResourcesDir(dir.getPath)).unitMan.units)
    }
    assertTrue(out.toString, out.toString.contains("Could not parse"))
  }
}

package org.pritador.tethysl.lrauv.withclones

import org.pritador.tethysl.core.parsing.units
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.core.info.lrauv.module.ModuleXsdParser
import org.pritador.tethysl.lrauv.ParseXsdsResult
import org.pritador.tethysl.server.LrauvCfg
import org.pritador.tethysl.core.dsl.{QID, TethysDef}

import java.net.URL
import scala.collection.mutable
import scala.xml.XML

private[withclones] class XsdExtractor(lrauv: LrauvCfg) {

  private val xsdBaseUrl = lrauv.forInfo.xsdBaseUrl

  // Each accessor parses all the XSD files again.
  def getTethysDefs: Seq[TethysDef] = _parseXsds()._3
  def getUnits: Seq[units.UnitInfo] = _parseXsds()._2

  def parseXsds(): ParseXsdsResult = _parseXsds()._1

  private def _parseXsds():
  (ParseXsdsResult, Seq[units.UnitInfo], Seq[TethysDef]) = {

      // Collect information about all the namespaces.
      val elementUriInfo = new ElementUriInfo(lrauv)
      val allNamespaces: Map[String, Map[String, Seq[ElementURI]]]  = elementUriInfo.getAllNamespaces

      val allDefs = mutable.Buffer.empty[TethysDef]
      var numBehaviors = 0

      // Process Units.xsd, filling the unit id -> unit name map.
      def processUnitsXsd(unitId2name: mutable.HashMap[String, String]): Seq[units.UnitInfo] = {
        val xsdUrl = new URL(s"$xsdBaseUrl/Units.xsd")
        val xml = XML.load(xsdUrl)
        val elements = xml \ "element"
        // Base-unit ids stay raw in this pass; they are mapped to names after every element is
        // read, so a base unit declared later in the file still resolves.
        val seq: Seq[units.UnitInfo] = for (e <- elements) yield {
          val id: String = (e \ "@id").text
          // Note: In other xsd files, "name" attribute is the fully qualified <prefix>.<elementName>,
          // but in Units.xsd it is just the <elementName>.
          val name: String = (e \ "@name").text
          unitId2name += (id -> name)

          val ais = e \ "annotation" \ "appinfo" // appinfo elements
          val baseUnitOpt: Option[String] = {
            // Only the first appinfo with source "baseUnit" is used; if none exists, the unit has
            // no base unit.
            val baseUnitNode = ais.find(_.attribute("source").map(_.text).contains("baseUnit"))
            baseUnitNode.map(_.text)
          }

          val abbreviationOpt = {
            val abbreviationNode = ais.find(_.attribute("source").map(_.text).contains("abbreviation"))
            abbreviationNode.map(_.text)
          }

          units.UnitInfo(name, baseUnit=baseUnitOpt, abbreviation = abbreviationOpt)
        }

        // We may need to replace baseUnit id-s with names.
        val res = seq.map(ui => ui.copy(baseUnit = ui.baseUnit.map(b => unitId2name.getOrElse(b, b))))
        if (res.isEmpty)
          // An empty Units.xsd only logs a warning; parsing continues and every def keeps its unit
          // fields unmapped.
          scribe.warn(s"No units defined. Check $xsdUrl")
        res
      }

      def processXsd(xsd: String): Seq[TethysDef] = {
        println(fansi.Color.LightMagenta(s"\n=== processXsd: $xsd ===\n"))
        val xsdUrl = new URL(s"$xsdBaseUrl/$xsd.xsd")
        for (mo <- ModuleXsdParser.parseModule(xsd, xsdUrl)) yield {
          val isBehaviorType = mo.isBehaviorType
          if (isBehaviorType)
            numBehaviors += 1
          val td = TethysDef(QID(xsd, mo.name), None, None, isBehaviorType)
          pprint.pprintln(td)
          // Defs are collected through allDefs, which later feeds both the count and setUnitNames.
          allDefs += td
          td
        }
      }

      val unitId2name = mutable.HashMap.empty[String, String]
      // This must run before setUnitNames, which reads the map it fills.
      val unitDefs = processUnitsXsd(unitId2name)
      lrauv.forInfo.xsds.foreach(processXsd)

      println(s"getTethysDefs: returning ${allDefs.length} definitions. numBehaviors=$numBehaviors")
      val defs = setUnitNames(allNamespaces, unitId2name.toMap, allDefs.toSeq)
      val r = ParseXsdsResult(totalDefs = allDefs.size, numBehaviors = numBehaviors)
      (r, unitDefs, defs)
  }

  /**
   * Set unitName for all defs.
   *
   * The unitId -> unitName
   * (human-readable name) mapping is spread over two sets of
   * xsd-s: the Units.xsd, and all the rest of xsd-s. The other
   * xsd-s reference the unitId in the appinfo tag
   * (<xs:appinfo source="unitId">u_Hz</xs:appinfo>)
   * @param defs sequence of TethysDef-s.
   */
  def setUnitNames(allNamespaces: Map[String, Map[String, Seq[ElementURI]]],
                   unitId2name: Map[String, String],
                   defs: Seq[TethysDef]): Seq[TethysDef] = {

    // Given an element name (defined as <prefix>.<name> (e.g., "tethys.platformName"),
    // find its unit id.
    def getUnitId(name: String): Option[String] = {
      // This is a linear scan of every element in every namespace, repeated once per def.
      for ((_, namespaces) <- allNamespaces) {
        for ((namespace, elementUris) <- namespaces) {
          for (s <- elementUris) {
            val elementFullName = s"$namespace.${s.name}"
            if (elementFullName == name) {
              // This return exits getUnitId from inside the nested loop closures. If one full name
              // occurs more than once, map iteration order decides which unitId wins.
              return Some(s.unitId) // Pre-mature return if found.
            }
          }
        }
      }
      None
    }

    defs.map { td =>
      // Find the UnitId that the TethysDef's qid maps to.
      val unitNameOpt: Option[String] =
      getUnitId(td.qid.id).flatMap(id => unitId2name.get(id))

      val baseUnitNameOpt: Option[String] =
        td.baseUnit.flatMap(id => unitId2name.get(id))

      td.copy(
        unitType = unitNameOpt.orElse(td.unitType),
        baseUnit = baseUnitNameOpt.orElse(td.baseUnit)
      )
    }
  }
}

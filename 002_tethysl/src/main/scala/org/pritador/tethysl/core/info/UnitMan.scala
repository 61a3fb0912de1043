package org.pritador.tethysl.core.info

import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesInternal, BaseResourcesJar, cutil}
import org.pritador.tethysl.core.info.lrauv.units.{UnitsCppParser, UnitsJsonParser}
import org.pritador.tethysl.core.parsing.units.UnitInfo

import scala.collection.mutable.ArrayBuffer

/**
 * Manager for units lookup.
 * <br>
 * Usage:
 * {{{
 * val um = new UnitMan(baseResources)
 *
 * // Capture units from LRAUV distribution
 * UnitMan.captureLrauvResources(lrauvDir, srcTargets)
 *
 * // Load at startup
 * um.loadUnits()
 *
 * // Query
 * val unit = um.resolveUnitsName("m/s")
 * val allIds = um.getAllUnitIds
 * val properName = um.getProperName("m/s")
 * }}}
 *
 * @see BaseResourcesDir
 * @see BaseResourcesJar
 */
object UnitMan:
  /** Resource name in LRAUV directory. */
  private val resourceNameLrauv = "Source/units/Units.cpp"

  /** Resource name in internal storage. */
  private val resourceNameInternal = "json/Units.json"

  /** Global singleton instance. */
  var instance: UnitMan = _

  /**
   * Capture unit definitions from LRAUV distribution.
   * <br>
   * Parses Units.cpp from LRAUV source and prepares JSON for internal storage.
   *
   * @param lrauvDir LRAUV base directory containing Source/units/
   * @param srcTargets Buffer accumulating (source, target) path pairs for copying
   * @see [[UnitsCppParser]] for parsing logic
   */
  def captureLrauvResources(lrauvDir: String, srcTargets: ArrayBuffer[(String, String)]): Unit =
    // Side effect: the parsed units are written to internal storage as JSON, replacing any earlier
    // copy.
    val objs = loadUnitsFromLrauv(lrauvDir)
    val jsonStr = UnitsJsonParser.getJsonString(objs)
    BaseResourcesInternal.saveResource(jsonStr, resourceNameInternal)
    val source = lrauvDir + "/" + resourceNameLrauv
    val target = BaseResourcesInternal.lrauvDir + "/" + resourceNameInternal
    // Pairs the Units.cpp path with its copy under the internal LRAUV directory.
    srcTargets += ((source, target))

  /**
   * Load units from LRAUV C++ source file.
   *
   * @param lrauvDir LRAUV base directory
   * @return List of UnitInfo objects
   */
  private def loadUnitsFromLrauv(lrauvDir: String): List[UnitInfo] =
    scribe.debug("loadUnitsFromLrauv " + resourceNameLrauv)
    val file = new java.io.File(lrauvDir + "/" + resourceNameLrauv)
    val source = cutil.loadFile(file)
    val unitsParser = new UnitsCppParser(source)
    unitsParser.parseUnits

end UnitMan

class UnitMan(baseResources: BaseResources):

    // Save instance of singleton
    UnitMan.instance = this

    /**
     * None means not loaded yet. A failed load still sets Some(empty), so the failure is not
     * retried.
     */
    private var unitsOpt: Option[Seq[UnitInfo]] = None

    def units: Seq[UnitInfo] =
        loadUnitsIfNotAlready()
        unitsOpt.get

    private var unitInfoMap: Map[String, UnitInfo] = Map.empty
    private var allUnitIds: Seq[String] = Seq.empty

    private def loadUnitsIfNotAlready(): Unit =
        if unitsOpt.isEmpty then loadUnits()

    /**
     * Calling this again reloads and replaces both lookup maps.
     */
    def loadUnits(): Unit =
        scribe.debug("loading units")
        val theUnits: Seq[UnitInfo] = doLoadUnits match
            case Right(objs) => objs
            // On error, units load as empty, so every later lookup is unresolved.
            case Left(error) =>
                // Not a fatal error for now
                cutil.cliError(error)
                Seq.empty

        // With duplicate names, toMap keeps the last unit.
        val byName = theUnits.map(u => (u.name, u)).toMap
        val byAbbreviation = theUnits
            .filter(_.abbreviation.isDefined)
            .map(u => (u.abbreviation.get, u)).toMap
        // The right side of ++ wins, so an abbreviation equal to some unit's name maps to the
        // abbreviated unit.
        unitInfoMap = byName ++ byAbbreviation
        // Ids hold both full names and abbreviations, each once.
        allUnitIds = unitInfoMap.keys.toSeq
        scribe.debug("loaded " + theUnits.size + " units")
        unitsOpt = Some(theUnits)

    private def doLoadUnits: Either[String, List[UnitInfo]] =
        baseResources match {
            case dirRes: BaseResourcesDir =>
                Right(UnitMan.loadUnitsFromLrauv(dirRes.lrauvDir))
            case BaseResourcesJar =>
                loadUnitsFromInternal
        }

    private def loadUnitsFromInternal: Either[String, List[UnitInfo]] =
        scribe.debug("loadUnitsFromInternal " + UnitMan.resourceNameInternal)
        baseResources.loadResource(UnitMan.resourceNameInternal) match
            case Right(jsonStr) => Right(UnitsJsonParser.parseUnits(jsonStr))
            case Left(error)    => Left(error)

    def resolveUnitsName(name: String): Option[UnitInfo] =
        loadUnitsIfNotAlready()
        unitInfoMap.get(name)

    def getAllUnitIds: Seq[String] =
        loadUnitsIfNotAlready()
        allUnitIds

    /**
     * Maps a name or abbreviation to the full name. If "m/s" is a unit's abbreviation, the result
     * is that unit's name. An unknown input is warned about and returned unchanged.
     */
    def getProperName(unitsName: String): String =
        loadUnitsIfNotAlready()
        val value = unitInfoMap.get(unitsName).map(_.name)
        value match
            case Some(s) => s
            case None    =>
                cutil.printWarn("getProperName: Should not happen: unresolved unitsName=`" + unitsName + "`")
                unitsName

end UnitMan

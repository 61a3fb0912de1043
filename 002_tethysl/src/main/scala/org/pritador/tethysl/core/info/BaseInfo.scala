/*
 * Builds the tool's base information from a BaseResources source by delegating to sub-managers for
 * element URIs, universals, units and Tethys definitions. Creating a BaseInfo stores it in the
 * companion's instance field. Most managers are lazy, so each is created on first access, and
 * loadBaseInfo forces all four loads in a fixed order and logs the elapsed time. The companion
 * also gathers LRAUV source files for copying and supplies fixed keyword documentation.
 */
package org.pritador.tethysl.core.info

import org.pritador.tethysl.core.BaseResources
import org.pritador.tethysl.core.dsl.{KeywordDoc, TethysMeta}
import org.pritador.tethysl.core.info.lrauv.ElementUriMan

import scala.collection.mutable.ArrayBuffer

object BaseInfo:
    /**
     * Set by every BaseInfo constructor, so it holds the most recently built instance, or null
     * before any is built.
     */
    var instance: BaseInfo = _

    /**
     * Each manager appends its own (source, target) pairs, so after the call srcTargets holds
     * entries from all three managers in this order.
     */
    def captureLrauvResources(lrauvDir: String, srcTargets: ArrayBuffer[(String, String)]): Unit =
        ElementUriMan.captureLrauvResources(lrauvDir, srcTargets)
        UniversalMan.captureLrauvResources(lrauvDir, srcTargets)
        UnitMan.captureLrauvResources(lrauvDir, srcTargets)

    /**
     * Built once, on first access.
     */
    lazy val getTethysMeta: TethysMeta = TethysMeta(Seq(
        KeywordDoc("aggregate", "A behavior that is collection of behaviors."),
        KeywordDoc("arguments", "Defines the inputs for a mission or aggregate"),
        KeywordDoc("behavior", "Refers to a compiled behavior in the LRAUV."),
        KeywordDoc("insert",
            "Similar to a C++ or Java import statement, but may appear anywhere in the mission or an aggregate behavior, importing the aggregate behavior defined in another behavior at the location of the Import element."),
        KeywordDoc("mission", "The top-level element of a Tethys mission script file"),
        KeywordDoc("output", "Defines the outputs of a mission or aggregate"),
        KeywordDoc("outputArg", "Sets the value for an output parameter from a behavior output"),
        KeywordDoc("run",
            """Determines under which condition or execution mode to run the enclosing construct"""),
        KeywordDoc("set", "Allows to set the value for a behavior setting"),
        KeywordDoc("touch", "Allows to update the time of last write to a variable")))

end BaseInfo

class BaseInfo(baseResources: BaseResources):

    // Save global instance
    BaseInfo.instance = this

    scribe.debug("BaseInfo: baseResources=" + baseResources)

    // --- Sub-managers
    lazy val elementUriMan = new ElementUriMan(baseResources)
    lazy val unitMan = new UnitMan(baseResources)
    lazy val universalMan = new UniversalMan(baseResources)
    lazy val tethysDefs = new TethysDefs(baseResources)
    /**
     * Created eagerly at construction, unlike the lazy managers above, and given this BaseInfo.
     */
    val componentMan = new ComponentMan(this)

    // --- Load all general base info
    def loadBaseInfo(): Unit =
        val ms0 = System.currentTimeMillis()
        scribe.debug("starting general base info loading...")

        // Each call first creates its lazy manager if it was not already accessed.
        elementUriMan.loadElementUris()
        universalMan.loadUniversals()
        unitMan.loadUnits()
        tethysDefs.loadTethysDefs()

        // Elapsed wall-clock milliseconds for the four loads.
        val ms1 = System.currentTimeMillis() - ms0
        scribe.debug(s"base info loaded in $ms1 ms")

end BaseInfo

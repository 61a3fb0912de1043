/*
 * Describes units of measure as UnitInfo values and converts lists of them to and from JSON. A
 * unit's base unit comes from its own baseUnit field, else from the unit that UnitMan.instance
 * resolves for its name, else from the name itself. That base unit is then normalised, and the
 * boolean and count checks use it.
 */
package org.pritador.tethysl.core.parsing

import org.pritador.tethysl.core
import argonaut._, Argonaut._
import core.Position
import core.cutil._
import core.info._

  object units {


    /**
     * Sentinel name that isUnknown treats as no unit, just as it treats "none".
     */
    val UnknownUnits = "unknownUnits"
    val BoolBaseUnit = "bool"


    // TODO: remove opinionation re effective base units
    object UnknownUnitInfo extends UnitInfo(UnknownUnits)

    /* a few 'known' unit type names */
    object BooleanUnitInfo extends UnitInfo("bool")
    object DegreeUnitInfo extends UnitInfo("degree")
    object SecondUnitInfo extends UnitInfo("second")
    object StringUnitInfo extends UnitInfo("string")
    object CountUnitInfo extends UnitInfo("count")
    object MeterUnitInfo extends UnitInfo("meter")
    object KilometerUnitInfo extends UnitInfo("kilometer")
    object HourUnitInfo extends UnitInfo("hour")
    object MinuteUnitInfo extends UnitInfo("minute")
    object MeterPerSecondUnitInfo extends UnitInfo("meter_per_second")


    case class UnitInfo(
                         name: String,
                         baseUnit: Option[String] = None,
                         abbreviation: Option[String] = None,
                         position: Option[Position] = None
                       ) {

      /**
       * to also capture the 'known' no-unit types
       * */
      def isUnknown: Boolean = { name == UnknownUnits || name == "none" }

      /**
       * Checks both the unit's own name and its resolved base, so a unit named "flag" with
       * baseUnit Some("bool") counts as boolean.
       */
      def isBoolean: Boolean = name == BoolBaseUnit || effectiveBaseUnit == BoolBaseUnit
      def isCount: Boolean = name == CountUnitInfo.name || effectiveBaseUnit == CountUnitInfo.name

      /**
       * Example: name "Enum", no baseUnit, and no baseUnit from the resolver gives "Enum",
       * lowercased to "enum", then "count".
       */
      def effectiveBaseUnit: String = {
        val resolvedBaseUnit: String =
          baseUnit.getOrElse(UnitMan.instance.resolveUnitsName(name).flatMap(_.baseUnit).getOrElse(name))
        // Throws AssertionError if the resolved name contains a dot.
        assert(resolvedBaseUnit.lastIndexOf('.') < 0)

        resolvedBaseUnit.toLowerCase() match {
          case "none" => UnknownUnits
          case "enum" => "count"
          case x: String => x
        }
      }

    }

    object UnitInfo {

      /**
       * Field names follow constructor order; Tuple.fromProductTyped turns the case class into the
       * tuple that casecodec4 expects.
       */
      implicit def UnitInfoCodecJson: CodecJson[UnitInfo] = casecodec4(UnitInfo.apply, u => Some(Tuple.fromProductTyped(u)))("name", "baseUnit", "abbreviation", "position")


      def parseJsonString(jsonStr: String): List[UnitInfo] = {
        // On malformed input this prints an error and returns an empty list, so callers cannot
        // tell it from "[]".
        val seq = jsonStr.decodeOption[List[UnitInfo]].getOrElse({printlnRed(s"cannot parse string for `List[UnitInfo]`"); List.empty[UnitInfo]})
        seq.map { ui =>
          // Only baseUnit is lowercased here; name keeps its case.
          ui.copy(baseUnit = ui.baseUnit.map {_.toLowerCase})
        }
      }

      /**
       * Omits None fields and puts no space before colons.
       */
      private val prettyParams: PrettyParams = PrettyParams.spaces2.copy(colonLeft = "", dropNullKeys = true)

      def getJsonString( names: List[UnitInfo] ): String = {
        prettyParams.pretty(names.asJson)
      }

    }

  }

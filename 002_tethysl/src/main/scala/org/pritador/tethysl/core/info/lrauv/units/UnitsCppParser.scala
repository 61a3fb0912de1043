/*
 * Turns C++-style unit declaration text into a list of UnitInfo records. parseUnits runs the
 * fastparse grammar over the whole source, which must open with a "#" line and then hold only
 * BaseUnit and Unit declarations up to the end. Each declaration keeps its first quoted string as
 * the name, its second as the abbreviation, and the source position where the identifier after
 * "Units::" starts. Only Unit declarations record a base unit, and parseUnits lowercases it after
 * parsing.
 */
package org.pritador.tethysl.core.info.lrauv.units

import org.pritador.tethysl.core._
import org.pritador.tethysl.core.parsing.units.UnitInfo

import fastparse._
import ScalaWhitespace._

class UnitsCppParser(source: String) {

    def parseUnits: List[UnitInfo] = {
        val units = parseText match {
            case Parsed.Success(units, _) => units
            case f: Parsed.Failure =>
                cutil.cliError(s"Could not parse: $f")
                // A parse failure is reported through cliError, then yields an empty list rather
                // than a partial one.
                Seq.empty
        }
        units
            .toList
            .map(ui => ui.copy(baseUnit = ui.baseUnit.map(_.toLowerCase)))
    }

    private def parseText: Parsed[Seq[UnitInfo]] = {
        parse(source, unitsParser(_))
    }

    // Skips the leading "#" line, then reads the unit definitions up to the end of input.
    private def unitsParser[T: P]: P[Seq[UnitInfo]] = {
        P( Start ~ "#" ~/ CharsWhile(!"\n\r".contains(_), 0) ~ (baseUnit | unit).rep ~ End)
    }

    private def baseUnit[T: P]: P[UnitInfo] = {
        P( "const" ~ "BaseUnit" ~ "Units" ~ "::" ~ Index ~ lx.identifier ~ "(" ~ lx.quotedString ~ "," ~ lx.quotedString ~ ("," ~ lx.identifier).? ~ ")" ~ ";")
            .map{ case (index, _, name, abbrev, _) =>
                UnitInfo(name, abbreviation = Some(abbrev), position = Some(index2position(index)))
            }
    }

    private def unit[T: P]: P[UnitInfo] = {
        P("const" ~ "Unit" ~ "Units" ~ "::" ~ Index ~ lx.identifier ~ "(" ~ lx.quotedString ~ "," ~ lx.quotedString ~ ("," ~ lx.identifier ~ lx.noCloseParen).? ~ ")" ~ ";")
            .map{case (index, _, name, abbrev, baseUnit) =>
                UnitInfo(name, abbreviation = Some(abbrev), baseUnit = baseUnit, position = Some(index2position(index)))
            }
    }

    private def index2position(index: Int): Position = {
        cutil.computePositionFromIndex(source, index)
    }

    // Lexical parsers; no whitespace is skipped inside these.
    private object lx {
        import NoWhitespace._

        def quotedString[T: P]: P[String] = {
            // Chunks exclude newline, backslash and quote, so escapes are never accepted, while an
            // empty "" still parses.
            P("\"" ~ CharsWhile(c => !"\n\\\"".contains(c), 1).!.rep ~ "\"").map(_.mkString(""))
        }

        def identifier[T: P]: P[String] = P((( letter | "_" ) ~~ ( letter | digit | "_" ).rep ).!)

        def letter[T: P]: P[String] = P( CharIn("a-z").! | CharIn("A-Z").! )

        def digit[T: P]: P[String] = P( CharIn("0-9").! )

        // Everything up to, but not including, the next ")".
        def noCloseParen[T: P]: P0 = P(CharsWhile(c => !")".contains(c), 1).rep)

    }
}

package org.pritador.tethysl.core.info

/** Id of a component (behavior or sensor), written `Module:Name`, e.g. `Guidance:Waypoint`. */
case class CID(module: String, name: String):
    override def toString: String = s"$module:$name"

object CID:
    private val pattern = "(\\w+):(\\w+)".r

    def ok(s: String): Boolean = pattern.matches(s)

    def fromString(s: String): CID = s match
        case pattern(module, name) => CID(module, name)

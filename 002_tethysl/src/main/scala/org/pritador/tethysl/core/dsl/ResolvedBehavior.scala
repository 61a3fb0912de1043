/*
 * Resolves a "prefix:namespace" behavior id to the element URIs registered for it, and checks
 * whether a setting reference names one of its output URIs.
 */
package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.core.info.BaseInfo

case class ResolvedBehavior(behaviorId: String, behaviorDefs: Seq[SymbolAndUnitInfo]) {

    /**
     * Matches the whole string, and since \w* cannot cross a colon the split is at the first
     * colon.
     */
    private val colonPrefixedPat = raw"(\w*):(.*)".r
    private val dotPrefixedPat = raw"(\w*)\.(.*)".r

    // Element URIs registered under "<prefix>Module/" for the behavior's namespace
    val elementUris: Seq[ElementURI] = {
        val byNamespace: Map[String, Map[String, Seq[ElementURI]]] = BaseInfo.instance.elementUriMan.allNamespaces
        behaviorId match {
            case colonPrefixedPat(prefix, namespace) =>
                // For "Guidance:Waypoint" the lookup uses "guidanceModule/" then "Waypoint"; an
                // unknown prefix, an unknown namespace or an id with no colon gives an empty list.
                val adjustedPrefix = s"${prefix.toLowerCase()}Module/"
                byNamespace.get(adjustedPrefix) match {
                    case Some(namespaces) =>
                        namespaces.get(namespace) match {
                            case Some(elementUris) => elementUris
                            case None => Seq.empty
                        }
                    case None => Seq.empty
                }
            case _ => Seq.empty
        }
    }

    lazy val outputUris: Seq[String] = elementUris.filter(_.elementType == "OutputURI").map(_.name)

    def isOutputUri(fullSettingIdRhs: String): Boolean = {
        fullSettingIdRhs match {
            case colonPrefixedPat(colonPrefix, rest) =>
                rest match {
                    case dotPrefixedPat(dotPrefix, simpleName) =>
                        // "Guidance:Waypoint.depth" is true only if behaviorId is
                        // "Guidance:Waypoint" and "depth" is an output URI name.
                        val maybePrefix = s"$colonPrefix:$dotPrefix"
                        (behaviorId == maybePrefix) && outputUris.contains(simpleName)
                    case _ => false
                }
            case _ => false
        }
    }
}

/*
 * Loads the ElementURIs grouped by directory prefix and then by namespace, either from the LRAUV
 * headers or from packaged JSON, and caches them in each instance. captureLrauvResources saves the
 * parsed map as JSON for the jar path. Lookups go by module and component, or by a QID whose id
 * splits at its first period.
 */
package org.pritador.tethysl.core.info.lrauv

import argonaut._, Argonaut._
import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesInternal, BaseResourcesJar, cutil}
import org.pritador.tethysl.core.dsl.QID
import org.pritador.tethysl.lrauv.withclones.ElementUriInfoParser

import java.io.File
import scala.collection.mutable.ArrayBuffer

/**
 * Manager of the ElementURIs declared in the `…IF.h` headers under `Source/`, by directory prefix
 * (e.g. `guidanceModule/`) and namespace (e.g. `Waypoint`).
 */
object ElementUriMan:
    /**
     * The outer key is a directory prefix such as "guidanceModule/", the inner key a namespace,
     * and the value that namespace's URIs.
     */
    type Namespaces = Map[String, Map[String, Seq[ElementURI]]]

    /** Resource name in internal storage. */
    private val resourceNameInternal = "json/ElementUris.json"

    def captureLrauvResources(lrauvDir: String, srcTargets: ArrayBuffer[(String, String)]): Unit =
        // The Seq values become Lists because the JSON is decoded back as List in loadElementUris.
        val namespaces = loadElementUrisFromLrauv(lrauvDir).view.mapValues(_.view.mapValues(_.toList).toMap).toMap
        BaseResourcesInternal.saveResource(namespaces.asJson.spaces2, resourceNameInternal)
        val target = BaseResourcesInternal.lrauvDir + "/" + resourceNameInternal
        // The source is a glob, since one JSON file collects every matching header.
        srcTargets += ((lrauvDir + "/Source/**/*IF.h", target))

    private def loadElementUrisFromLrauv(lrauvDir: String): Namespaces =
        new ElementUriInfoParser(new File(lrauvDir, "Source")).extractAllNamespaces()

    /** `Comp.elem` gives component `Comp` and element `elem` */
    private val componentElement = "([^.]*)\\.(.*)".r

end ElementUriMan

class ElementUriMan(baseResources: BaseResources):
    import ElementUriMan.Namespaces

    /** None means not loaded yet. */
    private var allNamespacesOpt: Option[Namespaces] = None

    def allNamespaces: Namespaces =
        if allNamespacesOpt.isEmpty then loadElementUris()
        allNamespacesOpt.get

    def loadElementUris(): Unit =
        scribe.debug("loading element URIs")
        val namespaces = baseResources match
            case dirRes: BaseResourcesDir => ElementUriMan.loadElementUrisFromLrauv(dirRes.lrauvDir)
            case BaseResourcesJar =>
                // A decode failure is reported and an empty map is cached, so later lookups find
                // nothing and do not retry.
                baseResources.loadResource(ElementUriMan.resourceNameInternal).flatMap(_.decodeEither[Map[String, Map[String, List[ElementURI]]]]) match
                    case Right(namespaces) => namespaces
                    case Left(error) =>
                        cutil.cliError(s"${ElementUriMan.resourceNameInternal}: $error")
                        Map.empty
        allNamespacesOpt = Some(namespaces)

    /** The ElementURIs of component `module:component`, under prefix `<module lowercased>Module/` */
    def getElementURIs(module: String, component: String): Seq[ElementURI] =
        // Module "Guidance" looks under "guidanceModule/"; a missing prefix or namespace gives an
        // empty Seq.
        allNamespaces.get(s"${module.toLowerCase}Module/").flatMap(_.get(component)).getOrElse(Seq.empty)

    /** E.g. `Guidance:Waypoint.latitude` */
    def getElementURI(qid: QID): Option[ElementURI] =
        qid.id match
            // The first period splits the id: "Waypoint.latitude" gives "Waypoint" and "latitude",
            // and "A.b.c" gives "A" and "b.c".
            case ElementUriMan.componentElement(component, element) =>
                getElementURIs(qid.prefix, component).find(_.name == element)
            // An id with no period cannot match, so it has no ElementURI.
            case _ => None

end ElementUriMan

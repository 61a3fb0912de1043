/*
 * Loads the universal data items either by parsing the LRAUV C++ source with ElementUriInfoParser
 * or, from the packaged jar, by decoding a JSON resource, and caches the list in each UniversalMan
 * instance. captureLrauvResources is the writing side: it parses the source, saves the JSON to
 * internal storage and records which source produced which target. Loading is lazy, triggered by
 * the first universalNames or universalObject call, and loadUniversals can be called directly to
 * reload.
 */
package org.pritador.tethysl.core.info

import argonaut._, Argonaut._
import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesInternal, BaseResourcesJar, cutil}
import org.pritador.tethysl.lrauv.withclones.ElementUriInfoParser

import java.io.File
import scala.collection.mutable.ArrayBuffer

/** A universal data item (`Universal:<name>`) and the line of its declaration. */
case class UniversalObject(name: String, description: Option[String], unitId: String, posLine: Option[Int])

object UniversalObject:
    implicit def UniversalObjectCodecJson: CodecJson[UniversalObject] =
        // The keys "name", "description", "unitId" and "posLine" are both written by
        // captureLrauvResources and read back by loadUniversals, so renaming one breaks JSON that
        // was already saved.
        casecodec4(UniversalObject.apply, u => Some(Tuple.fromProductTyped(u)))("name", "description", "unitId", "posLine")

/**
 * Manager of the universals, declared in `Source/data/UniversalURI.cpp` as element URIs outside
 * any namespace, e.g. `const UniversalURI DEPTH("depth", "Vehicle depth.", Units::METER);`.
 */
object UniversalMan:
    /** Resource name in LRAUV directory, relative to `Source/`. */
    private val resourceNameLrauv = "data/UniversalURI.cpp"

    /** Resource name in internal storage. */
    private val resourceNameInternal = "json/Universals.json"

    def captureLrauvResources(lrauvDir: String, srcTargets: ArrayBuffer[(String, String)]): Unit =
        val jsonStr = loadUniversalsFromLrauv(lrauvDir).asJson.spaces2
        BaseResourcesInternal.saveResource(jsonStr, resourceNameInternal)
        val target = BaseResourcesInternal.lrauvDir + "/" + resourceNameInternal
        // The caller owns the buffer; each call appends one pair of C++ source path and saved JSON
        // path.
        srcTargets += ((s"$lrauvDir/Source/$resourceNameLrauv", target))

    private def loadUniversalsFromLrauv(lrauvDir: String): List[UniversalObject] =
        val parser = new ElementUriInfoParser(new File(lrauvDir, "Source"))
        // A failed extraction becomes an empty list, so an empty JSON array gets saved instead of
        // an error being raised.
        parser.extractElementUris(resourceNameLrauv).getOrElse(Seq.empty).toList.map { eu =>
            UniversalObject(eu.name, eu.description, eu.unitId, Some(eu.position.line))
        }

end UniversalMan

class UniversalMan(baseResources: BaseResources):

    /** None means not loaded yet. */
    private var universalsOpt: Option[List[UniversalObject]] = None

    /**
     * After the first load the cached list is reused even when it is empty.
     */
    private def universals: List[UniversalObject] =
        if universalsOpt.isEmpty then loadUniversals()
        universalsOpt.get

    def loadUniversals(): Unit =
        scribe.debug("loading universals")
        val universals = baseResources match
            case dirRes: BaseResourcesDir => UniversalMan.loadUniversalsFromLrauv(dirRes.lrauvDir)
            case BaseResourcesJar =>
                // A missing resource and a decode error both end in Left; the error is reported
                // and the empty list is cached as loaded, so it is not retried.
                baseResources.loadResource(UniversalMan.resourceNameInternal).flatMap(_.decodeEither[List[UniversalObject]]) match
                    case Right(objs) => objs
                    case Left(error) =>
                        cutil.cliError(s"${UniversalMan.resourceNameInternal}: $error")
                        List.empty
        universalsOpt = Some(universals)

    def universalNames: Seq[String] = universals.map(_.name)

    /**
     * A linear search on the exact name; with duplicate names the first one in the list wins.
     */
    def universalObject(id: String): Option[UniversalObject] = universals.find(_.name == id)

end UniversalMan

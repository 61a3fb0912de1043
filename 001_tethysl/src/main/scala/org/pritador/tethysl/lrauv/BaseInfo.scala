/*
 * BaseInfo keeps an in-memory cache of definitions, metadata, units and element URIs, read from
 * JSON files under the configured base-info directory when the object initializes. The getters
 * only read that cache. regenerate asks a fetcher to rebuild the base info, fetches definitions,
 * namespaces and units again, writes them to the JSON files and swaps in the new cache. The
 * fetcher is built lazily from config, with remote taking precedence over lrauv.
 */
package org.pritador.tethysl.lrauv

import org.pritador.tethysl.core.Position
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.core.dsl.{TethysDef, TethysMeta}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.lrauv.withclones.BaseInfoWithClonesFetcher
import org.pritador.tethysl.lrauv.withremote.BaseInfoWithRemoteFetcher
import org.pritador.tethysl.core.dsl.{KeywordDoc, QID}
import scribe.debug
import spray.json.DefaultJsonProtocol

object BaseInfo {

    /**
     * Runs regeneration, then the three fetches, then the save, in that order. saveCache does not
     * write tethysMeta.json, so the metadata stays what was loaded at startup.
     */
    def regenerate(): RegenerateBaseInfoResult = {
        debug("updateAll")
        val regenerateResult = baseInfoFetcher.regenerateBaseInfo()
        debug("re-fetching base info")
        val tethysDefs = baseInfoFetcher.fetchTethysDefs()
        val byNamespace = baseInfoFetcher.fetchAllNamespaces
        val units = baseInfoFetcher.fetchUnits

        debug("updating and saving cache")
        // The var is reassigned only after saveCache returns, so if a file write throws, callers
        // keep seeing the previous cache.
        cache = Cache.saveCache(cache.copy(tethysDefs = tethysDefs, byNamespace = byNamespace, units = units)
    ) // copy to save the old tethysMeta

        regenerateResult
    }

    def getTethysMeta: TethysMeta = {
        cache.tethysMeta
    }

    def getTethysDefs: Seq[TethysDef] = {
        cache.tethysDefs
    }

    /**
     * Keeps only definitions whose isBehaviorType holds and renders each qid with toString.
     */
    def getBehaviorIds: Seq[String] = {
        getTethysDefs.filter(_.isBehaviorType)
        .map(_.qid.toString)
    }

    def getUnits: Seq[UnitInfo] = {
        cache.units
    }

    def getUnitNames: Seq[String] = {
        cache.unitNames
    }

    def getByNamespace: Map[String, Map[String, Seq[ElementURI]]] = {
        cache.byNamespace
    }

    /**
     * Built on first access, which happens inside regenerate; the getters never touch it. With
     * neither remote nor lrauv configured, that first regenerate call throws instead of startup
     * failing.
     */
    private lazy val baseInfoFetcher: BaseInfoFetcher = {
        cfg.remote match {
            case Some(remote) =>
                debug(s"USING BaseInfoWithRemoteFetcher ${remote.tethyslServiceBaseUrl}")
                new BaseInfoWithRemoteFetcher(remote)
            case None =>
                cfg.lrauv match {
                    case Some(lrauv) =>
                        debug("USING BaseInfoWithClonesFetcher")
                        new BaseInfoWithClonesFetcher(lrauv)
                    case None =>
                        throw new RuntimeException("No `remote` or `lrauv` config given")
                }
        }
    }

    /**
     * Loaded once when BaseInfo initializes; a JSON parse or conversion failure in any of the four
     * files fails that initialization.
     */
    private var cache: Cache = Cache.loadCache

    private case class Cache(
            tethysMeta: TethysMeta,
            tethysDefs: Seq[TethysDef],
            byNamespace: Map[String, Map[String, Seq[ElementURI]]],
            units: Seq[UnitInfo]) {

        /**
         * Unit names followed by abbreviations that contain no space, with duplicates removed. For
         * names meter and kilometer with abbreviations m, km and deg C, the result is meter,
         * kilometer, m, km; deg C is dropped for its space.
         */
        val unitNames: Seq[String] = {
            val names = units.map(_.name)
            val abbreviations = units
                .flatMap(_.abbreviation)
                .filterNot(_.contains(" "))
                .distinct
            (names ++ abbreviations).distinct
        }

    }

    private object Cache extends DefaultJsonProtocol with Serializable {

        import spray.json._
        import org.pritador.tethysl.sutl

        /**
         * Each jsonFormatN must match the field count of its case class, so adding or removing a
         * field requires changing N here.
         */
        private implicit val KeywordDocFormat: RootJsonFormat[KeywordDoc] = jsonFormat2(KeywordDoc.apply)
        private implicit val TethysMetaFormat: RootJsonFormat[TethysMeta] = jsonFormat1(TethysMeta.apply)
        private implicit val PositionFormat: RootJsonFormat[Position] = jsonFormat2(Position.apply)
        private implicit val UnitInfoFormat: RootJsonFormat[UnitInfo] = jsonFormat4(UnitInfo.apply)
        private implicit val QIDFormat: RootJsonFormat[QID] = jsonFormat2(QID.apply)
        private implicit val TethysDefFormat: RootJsonFormat[TethysDef] = jsonFormat4(TethysDef.apply)
        private implicit val ElementURIFormat: RootJsonFormat[ElementURI] = jsonFormat6(ElementURI.apply)

        /**
         * All four files live in the cfg.baseInfo directory; loadCache reads each one, while
         * saveCache writes only the last three.
         */
        private val tethysMetaPath: Path = Paths.get(cfg.baseInfo, "tethysMeta.json")
        private val tethysDefsPath: Path = Paths.get(cfg.baseInfo, "tethysDefs.json")
        private val unitsPath: Path = Paths.get(cfg.baseInfo, "units.json")
        private val elementUrisPath: Path = Paths.get(cfg.baseInfo, "elementUris.json")

        def loadCache: Cache = {
            val tethysMeta = loadTethysMeta
            val tethysDefs = loadTethysDefs
            val byNamespace = loadAllNamespaces
            val units = loadUnits
            Cache(tethysMeta, tethysDefs, byNamespace, units)
        }

        /**
         * Files.write creates or overwrites each file. The same cache is returned so regenerate
         * can save and assign in one expression.
         */
        def saveCache(cache: Cache): Cache = {
            debug("saveCache")
            Files.write(tethysDefsPath, cache.tethysDefs.toJson.prettyPrint.getBytes(StandardCharsets.UTF_8))
            Files.write(elementUrisPath, cache.byNamespace.toJson.prettyPrint.getBytes(StandardCharsets.UTF_8))
            Files.write(unitsPath, cache.units.toJson.prettyPrint.getBytes(StandardCharsets.UTF_8))
            cache
        }

        private def loadTethysMeta: TethysMeta = {
            val contents = sutl.loadFile(tethysMetaPath.toFile)
            val m = contents.parseJson.convertTo[TethysMeta]
            debug(s"loadTethysMeta kws=${m.keywordDocs.size}")
            m
        }

        private def loadTethysDefs: Seq[TethysDef] = {
            val contents = sutl.loadFile(tethysDefsPath.toFile)
            val s = contents.parseJson.convertTo[Seq[TethysDef]]
            debug(s"loadTethysDefs ${s.size}")
            s
        }

        private def loadUnits: Seq[UnitInfo] = {
            val contents = sutl.loadFile(unitsPath.toFile)
            val s = contents.parseJson.convertTo[Seq[UnitInfo]]
            debug(s"loadUnits ${s.size}")
            s
        }

        private def loadAllNamespaces: Map[String, Map[String, Seq[ElementURI]]] = {
            val contents = sutl.loadFile(elementUrisPath.toFile)
            val m = contents
                .parseJson
                .convertTo[Map[String, Map[String, Seq[ElementURI]]]]
            debug(s"loadAllNamespaces ${m.size}")
            m
        }


    }

}

/**
 * Implemented by the remote and clone fetchers selected in baseInfoFetcher; regenerate calls
 * regenerateBaseInfo before the three fetch methods.
 */
trait BaseInfoFetcher {
    def regenerateBaseInfo(): RegenerateBaseInfoResult
    def fetchTethysDefs(): Seq[TethysDef]
    def fetchAllNamespaces: Map[String, Map[String, Seq[ElementURI]]]
    def fetchUnits: Seq[UnitInfo]
}

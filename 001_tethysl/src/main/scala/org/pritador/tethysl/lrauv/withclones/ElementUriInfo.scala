package org.pritador.tethysl.lrauv.withclones

import spray.json._
import DefaultJsonProtocol._
import org.pritador.tethysl.lrauv.ParseHeadersResult
import org.pritador.tethysl.core.Position
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.server.LrauvCfg

import java.io.File

private[withclones] class ElementUriInfo(lrauv: LrauvCfg) extends DefaultJsonProtocol {

    private implicit val PositionFormat: RootJsonFormat[Position] = jsonFormat2(Position.apply)
    private implicit val ElementURIFormat: RootJsonFormat[ElementURI] =
        jsonFormat6(ElementURI.apply)
    private val sourceDir = new File(lrauv.clones.application, "Source")

    /**
     * Extract the namespaces with their element references
     * @return prefix->(namespace name->ElementURIs)
     */
    def getAllNamespaces: Map[String, Map[String,Seq[ElementURI]]] = _parseHeaders()._2

    /**
     * Reparses every header, so calling this and getAllNamespaces parses the source twice.
     */
    def parseHeaders(): ParseHeadersResult = _parseHeaders()._1

    /**
     * Parse all headers in the source directory to extract ElementURIs
     * @return the parse result and the namespaces grouped by prefix
     */
    private def _parseHeaders(): (ParseHeadersResult, Map[String,Map[String,Seq[ElementURI]]]) = {
        val extractor = new ElementUriInfoParser(sourceDir)
        val byPrefix = extractor.extractAll()
        val couldNotBeParsed = extractor.withParseError.toList
        // Total top-level entries over all prefixes, bumped inside the map below.
        var numTopLevels = 0
        val allNamespaces  = byPrefix.map({ case (prefix, topLevels) =>
            numTopLevels = numTopLevels + topLevels.size
            // ElementUriSeq entries count toward numTopLevels but are left out of the namespace
            // map.
            val namespaceSeqs = topLevels.collect({ case x: NamespaceSeq => x})
            val namespaceSeq = namespaceSeqs.flatMap(_.seq)
            // A repeated namespace name within one prefix keeps only the last one's URIs.
            val m = namespaceSeq.map(n => (n.name, n.elementUris)).toMap
            prefix -> m
        })
        val r = ParseHeadersResult(numTopLevels, couldNotBeParsed)
        r -> allNamespaces
    }

    /**
     * Extract the ElementURIs from the header with the provided name.
     * @param headerName The name of a header. For example "calibrated_header.h"
     * @return the top level info extracted from this header, if any
     */
    private[withclones] def extract(headerName: String): Option[HeaderTopLevel] = {
        // Builds a fresh parser on each call; nothing is cached between calls.
        val extractor = new ElementUriInfoParser(sourceDir)
        extractor.extract(headerName)
    }

}

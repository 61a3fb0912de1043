package org.pritador.tethysl.lrauv.withclones

import org.pritador.tethysl.core.info.lrauv.ElementURI

private trait HeaderTopLevel {

    /**
     * Get the number of ElementURIs represented by the info extracted from the header
      */
    val numberOfSettings:Int
}

private case class NamespaceSeq(seq: Seq[Namespace]) extends HeaderTopLevel {
    /**
     * Sums across namespaces: two namespaces holding 3 and 4 URIs give 7.
     */
    val numberOfSettings:Int = seq.map(_.elementUris.size).sum
}

private case class ElementUriSeq(seq: Seq[ElementURI]) extends HeaderTopLevel {
    val numberOfSettings:Int = seq.length

}

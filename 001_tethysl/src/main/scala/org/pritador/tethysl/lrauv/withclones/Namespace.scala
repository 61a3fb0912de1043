/*
 * Pairs a namespace name with the element URIs listed under it.
 */
package org.pritador.tethysl.lrauv.withclones

import org.pritador.tethysl.core.info.lrauv.ElementURI

/**
 * When namespaces are mapped by name, a repeated name keeps only the last entry's URIs.
 */
private case class Namespace(name: String, elementUris: Seq[ElementURI])

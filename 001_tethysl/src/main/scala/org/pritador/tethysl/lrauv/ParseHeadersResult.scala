/*
 * Immutable result pairing the count of parsed headers with strings for the headers that could not
 * be parsed.
 */
package org.pritador.tethysl.lrauv

case class ParseHeadersResult(numberOfHeadersParsed: Int, couldNotBeParsed: List[String])

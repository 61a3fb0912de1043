/*
 * Documentation text for each language keyword, as keyword and doc pairs.
 */
package org.pritador.tethysl.core.dsl

case class KeywordDoc(keyword: String, doc: String)

case class TethysMeta(keywordDocs: Seq[KeywordDoc])

package org.pritador.tethysl.core.dsl

/**
 * Identifies a source file by a root URI and the full source URI.
 *
 * rootUri + relativeUri --> sourceUri
 */
case class RootUriAndSourceUri(rootUri:String, sourceUri:String) {
  scribe.debug(s"""|
       |   rootUri=$rootUri
       | sourceUri=$sourceUri
       |        ok=${sourceUri.startsWith(rootUri)}
       |""".stripMargin)
  require(sourceUri.startsWith(rootUri), s"rootUri=$rootUri not a prefix of sourceUri=$sourceUri")
  /**
   * Leading slashes are dropped, so root "file:/a" and source "file:/a/b.tl" give "b.tl".
   */
  val relativeUri:String = sourceUri.substring(rootUri.length).replaceFirst("^/+", "")
}

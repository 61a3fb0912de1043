package org.pritador.tethysl.lrauv.withclones

import fastparse._, ScalaWhitespace._

class ElementUriInfoParser {

  class HeaderParser {

    object basic {
      /** A double-quoted string; the quotes are not part of the result */
      def literalString[_: P]: P[String] = P("\"" ~ CharsWhile(_ != '"', 0).! ~ "\"")

      /** One or more quoted strings, joined together */
      def description[_: P]: P[String] = P(literalString.rep(1)).map(_.mkString)

      def descriptionNoCapture[_: P]: P[Unit] = description.map(_ => ())

      /**
       * The literal parts yield nothing, so the result is just the identifier after "Units::".
       */
      def unitId[_: P]: P[String] = P("Units" ~ "::" ~ identifier)
    }

    object p {
      /** Leading '#' lines, then either a namespace section or plain element URIs */
      def topLevel[_: P] = P(preNamespaceIgnore.rep ~ ((&("namespace") ~ namespaces) | elementUris))

      /** A '#' line, skipped up to the end of the line */
      def preNamespaceIgnore[_: P]: P[Unit] = P("#" ~/ CharsWhile(!"\n\r".contains(_), 0)).map(_ => ())

      /**
       * May match zero namespaces; topLevel only enters it after a lookahead confirms "namespace"
       * follows.
       */
      def namespaces[_: P]: P[NamespaceSeq] = P(namespace.rep).map(NamespaceSeq.apply)
    }
  }
}

package org.pritador.tethysl.lrauv.withclones

import fastparse._, ScalaWhitespace._

class ElementUriInfoParser {

  class HeaderParser {
    import basic._
    object p {

      // namespace block: header line, then at least one ';', then the element URIs up to the closing brace
      def namespace[_: P]    = P("namespace" ~ identifierNoCapture ~ "{" ~ staticConst ~ ("Str" | "NameURI") ~ "NAME" ~
        "(" ~ literalString  ~ ("," ~ (descriptionNoCapture | identifierNoCapture | numberNoCapture)).rep ~ ")" ~ ";".rep(1) ~/
        allElementUris ~
        "}").map(Namespace.tupled)

      /**
       * Matches zero or more modifiers in any order, so "const static", "static static" and no
       * modifier all pass.
       */
      def staticConst[_: P]  = P(("static" | "const").rep)
    }
  }

}

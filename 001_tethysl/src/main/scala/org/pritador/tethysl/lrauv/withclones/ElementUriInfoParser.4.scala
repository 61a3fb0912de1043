// This file shows part of the class ElementUriInfoParser, namely its nested header parser and
// the rule that parses a generic element URI. The rest of the class is in other files. Members
// used here but declared elsewhere in the class:
//   def staticConst[_: P]: P[Unit]
//   def elementType[_: P]: P[String]
//   def literalStringOrStdDataName[_: P]: P[String]
package org.pritador.tethysl.lrauv.withclones

import org.pritador.tethysl.lrauv.ElementURI

class ElementUriInfoParser {

  class HeaderParser {

    object p {
      import fastparse.ScalaWhitespace._
      import fastparse._

      /**
       * Success always yields Some. ScalaWhitespace lets spaces and Scala-style comments appear
       * between any two tokens.
       */
      def genericElementUri[_: P]: P[Option[ElementURI]] =
        // The cut after elementType commits the parse. A later failure is reported here, and any
        // enclosing alternatives are not tried.
        P(
          staticConst ~ elementType ~/ basic.identifier ~ "(" ~
            // the name: either NAME followed by a literal string or standard data name,
            // or a plain literal string
            (&("NAME") ~ ("NAME" ~ "," ~ literalStringOrStdDataName) | basic.literalString) ~
            // optional description
            ("," ~ basic.description).? ~
            ("," ~ basic.unitId) ~
            // any further arguments are skipped
            ("," ~ (basic.identifierNoCapture | basic.numberNoCapture)).rep ~
            ")" ~ ";".rep(1)
        ).map(ElementURI.tupled).map(Some(_))

    }
  }
}

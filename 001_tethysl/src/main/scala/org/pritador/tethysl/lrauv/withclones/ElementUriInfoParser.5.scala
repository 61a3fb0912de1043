package org.pritador.tethysl.lrauv.withclones

import fastparse._, ScalaWhitespace._
import org.pritador.tethysl.lrauv.ElementURI

class ElementUriInfoParser {

  class HeaderParser {

    object p {

      // Any extra arguments after the unit id are parsed but discarded.
      def settingURI[_: P]: P[Option[ElementURI]] =
        (staticConst ~ "SettingURI".! ~/ basic.identifier ~ "(" ~ basic.literalString ~ ("," ~ basic.description).? ~
          ("," ~ basic.unitId) ~ ("," ~ (basic.identifierNoCapture | basic.numberNoCapture)).rep ~
          ")" ~ ";".rep(1)).map(ElementURI.tupled).map(Some(_))

      /**
       * Tried first; once the SettingURI keyword matches, its cut stops any fallback to
       * genericElementUri.
       */
      def actualElementUri[_: P]: P[Option[ElementURI]] = settingURI | genericElementUri

      /**
       * Matches one lexeme of any listed kind and discards its value.
       */
      def token[_: P]: P[Unit] =
        (basic.identifier | basic.number | basic.literalString | ";" | "," | "." | "=").map(_ => ())

    }

  }

}

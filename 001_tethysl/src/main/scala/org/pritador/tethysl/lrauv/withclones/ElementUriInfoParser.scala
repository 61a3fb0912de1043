package org.pritador.tethysl.lrauv.withclones

import java.io.{File, FileNotFoundException}
import java.nio.file.Paths

import fastparse._
import ScalaWhitespace._
import fansi.Color
import org.pritador.tethysl.core.Position
import org.pritador.tethysl.core.info.lrauv.ElementURI
import org.pritador.tethysl.shared.utl
import org.pritador.tethysl.sutl.loadFile

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable
import scala.util.control.NonFatal

class ElementUriInfoParser(sourceDir: File) {

  /** Headers with parse error(s) */
  val withParseError = ArrayBuffer.empty[String]

  private var included: List[String] = Nil

  def extract(
      headerName: String,
      includedFrom: Option[File] = None,
      indent: String = ""
  ): Option[HeaderTopLevel] = {

    // The included list is the stack of headers currently being extracted, so a header that comes
    // back while it is still in progress returns None instead of recursing forever.
    if (included.contains(headerName)) {
      None // already being processed
    } else {
      included = headerName :: included

      println(Color.LightMagenta(s"\n$indent$headerName"))

      // look in the source dir first, then next to the including header
      val (headerFile, headerSource) =
        try {
          val f = new File(sourceDir, headerName)
          try {
            (f, loadFile(f))
          } catch {
            // Only a missing file falls back to the including header's directory; any other load
            // error goes straight to the outer handler.
            case e: FileNotFoundException =>
              includedFrom match {
                case Some(file) =>
                  val f2 = new File(file.getParentFile, headerName)
                  (f2, loadFile(f2))
                case None => throw e
              }
          }
        } catch {
          case NonFatal(e) =>
            utl.printlnRed(e.getMessage)
            return None
        }

      val headerParser = new HeaderParser(headerName, headerSource, headerFile, indent)
      val res: Option[HeaderTopLevel] =
        headerParser.parse() match {
          case Parsed.Success(topLevel, _) =>
            val noSettings = topLevel.numberOfSettings
            if (noSettings > 0)
              utl.printlnYellow(s"$indent-> settings: $noSettings")
            else
              utl.printlnRed(s"$indent-> no settings")
            Some(topLevel)
          case f @ Parsed.Failure(_, _, _) =>
            utl.printlnRed(s"\n$headerName: $f")
            withParseError += headerName
            None
        }

      // Pops this header so a later, non-nested extract of the same name is processed again.
      included = included.tail
      res
    }
  }

  def extractAll(): Map[String, Seq[HeaderTopLevel]] = {

    val res = mutable.HashMap.empty[String, ArrayBuffer[HeaderTopLevel]]

    /** @param prefix
      *   with trailing "/" (except the initial empty one)
      */
    def traverse(prefix: String = ""): Unit = {

      val dir = Paths.get(s"$sourceDir/$prefix").toFile

      val headers = ArrayBuffer.empty[HeaderTopLevel]

      val files = dir.listFiles.filter(_.getName.endsWith("IF.h"))
      for (f <- files) {
        extract(prefix + f.getName).foreach(topLevel => headers += topLevel)
      }

      // Every visited directory gets an entry, keyed by its prefix ("" for the root), even when it
      // holds no headers.
      res += (prefix -> headers)

      val dirs = dir.listFiles.filter(_.isDirectory)
      for (d <- dirs) {
        traverse(prefix + d.getName + "/")
      }
    }

    traverse()

    res.view.mapValues(_.toSeq).toMap
  }

  /** prefix -> (namespace name -> ElementURIs) over all headers; a repeated name keeps the last one */
  def extractAllNamespaces(): Map[String, Map[String, Seq[ElementURI]]] =
    extractAll().map { case (prefix, topLevels) =>
      prefix -> topLevels.collect { case x: NamespaceSeq => x }.flatMap(_.seq).map(n => (n.name, n.elementUris)).toMap
    }

  /** The ElementURIs declared outside any namespace in the given file */
  def extractElementUris(fileName: String): Option[Seq[ElementURI]] =
    extract(fileName).collect { case ElementUriSeq(seq) => seq }

  class HeaderParser(
      headerName: String,
      headerSource: String,
      headerFile: File,
      indent: String = ""
  ) {
    import basic._

    private val dummyLine = "#dummy\n"

    def parse(): Parsed[HeaderTopLevel] =
      // The parser sees the source behind an extra leading line, so positions reported in a
      // Failure count those seven added characters.
      fastparse.parse(dummyLine + headerSource, p.topLevel(_))

    /** Position in the header itself of an index in the parsed input */
    private def position(index: Int): Position = utl.computePositionFromIndex(headerSource, index - dummyLine.length)

    object basic {
      // The lexical rules below join their pieces with `~~` and `.repX`, so no whitespace is
      // taken inside an identifier, a number or a string literal.
      def letter[$: P]: P[String] = P(CharIn("a-z").! | CharIn("A-Z").!)

      def digit[$: P]: P[String] = P(CharIn("0-9").!)

      def digits[$: P]: P[String] = P(digit.repX(1).!)

      def dotDigits[$: P]: P[String] = P("." ~~ digits).map("." + _)

      def digitsDot[$: P]: P[String] = P(digits ~~ dotDigits.?).map {
        case (d1, d2) => d1 + d2.getOrElse("")
      }

      /**
       * A leading "." takes the fraction-only form, so ".5" gives ".5"; otherwise "12" gives "12"
       * and "12.5" gives "12.5".
       */
      def digits2[$: P]: P[String] = P(&(".") ~~ dotDigits | digitsDot)

      def actualNumber[$: P]: P[String] = P(("-" | "+").!.? ~~ digits2).map {
        case (sgn, d2) => sgn.getOrElse("") + d2
      }

      def number[$: P]: P[String] = actualNumber

      def numberNoCapture[$: P]: P[Unit] = number.map(_ => ())

      /**
       * Must start with a letter or "_", so "9a" is not an identifier.
       */
      def identifier[$: P]: P[String] = P(((letter | "_") ~~ (letter | digit | "_").repX).!)

      def identifierNoCapture[$: P]: P[Unit] = identifier.map(_ => ())

      def digitsNoCapture[$: P]: P[Unit] = digits.map(_ => ())

      /** A double-quoted string; the quotes are not part of the result */
      def literalString[$: P]: P[String] = P("\"" ~~ CharsWhile(_ != '"', 0).! ~~ "\"")

      /** One or more quoted strings, joined together */
      def description[$: P]: P[String] = P(literalString.rep(1)).map(_.mkString)

      def descriptionNoCapture[$: P]: P[Unit] = description.map(_ => ())

      /**
       * The literal parts yield nothing, so the result is just the identifier after "Units::".
       */
      def unitId[$: P]: P[String] = P("Units" ~ "::" ~ identifier)
    }

    object p {
      /** Leading '#' lines, then either a namespace section or plain element URIs */
      def topLevel[$: P]: P[HeaderTopLevel] = P(preNamespaceIgnore.rep ~ ((&("namespace") ~ namespaces) | elementUris))

      /** A '#' line, skipped up to the end of the line */
      def preNamespaceIgnore[$: P]: P[Unit] = P("#" ~/ CharsWhile(!"\n\r".contains(_), 0)).map(_ => ())

      /**
       * May match zero namespaces; topLevel only enters it after a lookahead confirms "namespace"
       * follows.
       */
      def namespaces[$: P]: P[NamespaceSeq] = P(namespace.rep).map(NamespaceSeq.apply)

      /** Element URIs of a header without namespace */
      def elementUris[$: P]: P[ElementUriSeq] = P(allElementUris).map(ElementUriSeq.apply)

      // namespace block: header line, then at least one ';', then the element URIs up to the closing brace
      def namespace[$: P]    = P("namespace" ~ identifierNoCapture ~ "{" ~ staticConst ~ ("Str" | "NameURI") ~ "NAME" ~
        "(" ~ literalString  ~ ("," ~ (descriptionNoCapture | identifierNoCapture | numberNoCapture)).rep ~ ")" ~ ";".rep(1) ~/
        allElementUris ~
        "}").map((Namespace.apply _).tupled)

      /**
       * Matches zero or more modifiers in any order, so "const static", "static static" and no
       * modifier all pass.
       */
      def staticConst[$: P]  = P(("static" | "const").rep)

      /** The element URIs among the other tokens, up to the first thing that is no token */
      def allElementUris[$: P]: P[Seq[ElementURI]] = P((actualElementUri | token.map(_ => None)).rep).map(_.flatten)

      /** The C++ type of an element URI declaration, e.g. OutputURI */
      def elementType[$: P]: P[String] = P(basic.identifier.filter(_.endsWith("URI")))

      /** The name after NAME: a literal or the identifier of a standard data name */
      def literalStringOrStdDataName[$: P]: P[String] = P(basic.literalString | basic.identifier)

      /**
       * Success always yields Some. ScalaWhitespace lets spaces and Scala-style comments appear
       * between any two tokens.
       */
      def genericElementUri[$: P]: P[Option[ElementURI]] =
        // The cut after elementType commits the parse. A later failure is reported here, and any
        // enclosing alternatives are not tried.
        P(
          staticConst ~ elementType ~/ Index ~ basic.identifier ~ "(" ~
            // the name: either NAME followed by a literal string or standard data name,
            // or a plain literal string
            (&("NAME") ~ ("NAME" ~ "," ~ literalStringOrStdDataName) | basic.literalString) ~
            // optional description
            ("," ~ basic.description).? ~
            ("," ~ basic.unitId) ~
            // any further arguments are skipped
            ("," ~ (basic.identifierNoCapture | basic.numberNoCapture)).rep ~
            ")" ~ ";".rep(1)
        ).map(elementURI).map(Some(_))

      // Any extra arguments after the unit id are parsed but discarded.
      def settingURI[$: P]: P[Option[ElementURI]] =
        (staticConst ~ "SettingURI".! ~/ Index ~ basic.identifier ~ "(" ~ basic.literalString ~ ("," ~ basic.description).? ~
          ("," ~ basic.unitId) ~ ("," ~ (basic.identifierNoCapture | basic.numberNoCapture)).rep ~
          ")" ~ ";".rep(1)).map(elementURI).map(Some(_))

      /**
       * Tried first; once the SettingURI keyword matches, its cut stops any fallback to
       * genericElementUri.
       */
      def actualElementUri[$: P]: P[Option[ElementURI]] = settingURI | genericElementUri

      /**
       * Matches one lexeme of any listed kind and discards its value.
       */
      def token[$: P]: P[Unit] =
        (basic.identifier | basic.number | basic.literalString | ";" | "," | "." | "=").map(_ => ())

      /** (elementType, index of the id, id, name, description, unitId) to the ElementURI */
      private def elementURI(t: (String, Int, String, String, Option[String], String)): ElementURI =
        ElementURI(t._1, t._3, t._4, t._5, t._6, position(t._2))
    }
  }
}

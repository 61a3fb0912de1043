package org.pritador.tethysl.lrauv.withclones

import java.io.{File, FileNotFoundException}
import java.nio.file.Paths

import fastparse._
import ScalaWhitespace._
import fansi.Color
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

      val dir = Paths.get(sourceDir + "/" + prefix).toFile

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

    res.toMap
  }

  class HeaderParser(
      headerName: String,
      headerSource: String,
      headerFile: File,
      indent: String = ""
  ) {

    def parse(): Parsed[HeaderTopLevel] =
      // The parser sees the source behind an extra leading line, so positions reported in a
      // Failure count those eight added characters.
      fastparse.parse("#dummy\n" + headerSource, p.topLevel(_))

    object basic {
      def letter[_: P]: P[String] = P(CharIn("a-z").! | CharIn("A-Z").!)

      def digit[_: P]: P[String] = P(CharIn("0-9").!)

      def digits[_: P]: P[String] = P(digit.rep(1).!)

      def dotDigits[_: P]: P[String] = P("." ~ digits).map("." + _)

      def digitsDot[_: P]: P[String] = P(digits ~ dotDigits.?).map {
        case (d1, d2) => d1 + d2.getOrElse("")
      }

      /**
       * A leading "." takes the fraction-only form, so ".5" gives ".5"; otherwise "12" gives "12"
       * and "12.5" gives "12.5".
       */
      def digits2[_: P]: P[String] = P(&(".") ~ dotDigits | digitsDot)

      def actualNumber[_: P]: P[String] = P(("-" | "+").!.? ~ digits2).map {
        case (sgn, d2) => sgn.getOrElse("") + d2
      }

      def number[_: P]: P[String] = actualNumber

      def numberNoCapture[_: P]: P[Unit] = number.map(_ => ())

      /**
       * Must start with a letter or "_", so "9a" is not an identifier.
       */
      def identifier[_: P]: P[String] = P(((letter | "_") ~ (letter | digit | "_").rep).!)

      def identifierNoCapture[_: P]: P[Unit] = identifier.map(_ => ())

      def digitsNoCapture[_: P]: P[Unit] = digits.map(_ => ())
    }
  }
}

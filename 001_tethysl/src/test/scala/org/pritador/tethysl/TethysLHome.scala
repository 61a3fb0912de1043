package org.pritador.tethysl

import java.io.{ByteArrayOutputStream, File}
import scala.sys.process._

/**
 * `$TETHYSL_HOME` (the pom sets it under target/) made afresh from the sample home, with the clones
 * that the README's setup lines make; `run` gives what a main prints, without colors.
 */
object TethysLHome {
  val home = new File(sys.env("TETHYSL_HOME"))
  val missions = new File(home, "clones/lrauv-missions")
  val scratch = new File(home, "scratch")

  lazy val ready: Unit = Seq("bash", "-ec", s"""
    rm -rf "$home"; mkdir -p "$scratch"; cp -r 001_tethysl/tethysl-home/tethysl.conf 001_tethysl/tethysl-home/baseInfo "$home"
    for c in application:stubs/lrauv-application missions:stubs/lrauv-application/Missions; do
      d=$$TETHYSL_HOME/clones/lrauv-$${c%%:*}; mkdir -p $$d && cp -r $${c#*:}/. $$d
      git -C $$d init -q -b master && git -C $$d add -A && git -C $$d -c user.name=t -c user.email=t@localhost commit -qm stand-in
      git clone -q --bare $$d $$d.git && git -C $$d remote add origin $$d.git
    done""").!!

  def run(main: Array[String] => Unit, args: String*): String = {
    ready
    val out = new ByteArrayOutputStream
    Console.withOut(out)(main(args.toArray))
    fansi.Str(out.toString, fansi.ErrorMode.Strip).plainText
  }

  def file(name: String, text: String): File = { ready; val f = new File(scratch, name); sutl.stringToFile(text, f); f }
}

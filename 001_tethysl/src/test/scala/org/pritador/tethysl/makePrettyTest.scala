/*
 * Runs makePretty.main on one mission and then with `--all`, and checks the printed per-file
 * reports and the final count.
 */
package org.pritador.tethysl

import org.junit.Assert._
import org.junit.Test

import TethysLHome._

class makePrettyTest {
  @Test def makePretty(): Unit = {
    val one = run(org.pritador.tethysl.makePretty.main, "Insert/Drift")
    assertTrue(one, one.contains("= Insert/Drift:\n== prettified compiles OK\ntrue"))
    val all = run(org.pritador.tethysl.makePretty.main, "--all")
    assertTrue(all, all.contains("= Insert/Drift.tethysl:\n== Already pretty") && all.contains("==> Num files prettified: "))
  }
}

package org.pritador.tethysl.core

import java.io.File

object Missions {

  private var instanceOpt: Option[Missions] = None

  /**
    * When set, the instance checks are skipped so the instance can be re-created in tests.
    */
  private var testing: Boolean = false

  def createInstance(missionsDir: String, testing: Boolean = false): Unit = {
    // Outside tests, a second call fails this require with IllegalArgumentException.
    if (!testing) require(instanceOpt.isEmpty)
    this.testing = testing
    instanceOpt = Some(new Missions(missionsDir))
  }

  def instance: Missions = {
    // Calling before createInstance fails the require. In testing mode, `get` throws
    // NoSuchElementException instead.
    if (!testing) require(instanceOpt.isDefined)
    instanceOpt.get
  }

}

class Missions(missionsDir: String) {

  scribe.debug(s"Missions: missionsDir=`$missionsDir`")

  def resolveMissionPath(file: String): String = {
    val tethyslName = cutil.addExtension(file, ".tethysl")
    // A file outside the missions directory keeps its absolute path.
    if (new File(tethyslName).isAbsolute) tethyslName else s"$missionsDir/$tethyslName"
  }

  def resolveMissionSource(file: String): Option[String] = {
    val path = resolveMissionPath(file)
    scribe.debug(s"resolveMissionSource: path=`$path`")
    cutil.loadSource(new File(path))
  }

}

package org.pritador.tethysl

import org.pritador.tethysl.core.dsl.TethysLSource
import org.pritador.tethysl.core.{BaseResourcesDir, BaseResourcesJar, CompileResult, Missions, TethysLCore}
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.workspace.{ServerWorkspace, WorkspaceManager}

// Runs the DSL compiler of the configured vehicle tree
case class CompilerSync(onlySyntax: Boolean, xmlExtension: Option[String] = None) {
  def compile(source: TethysLSource): CompileResult = {
    CompilerSync.missions
    CompilerSync.tethysl.compile(source, onlySyntax)
  }
}

object CompilerSync {
  // the base info of the vehicle tree `lrauv.clones.application`, else the packaged resources
  lazy val tethysl: TethysLCore =
    TethysLCore.prepare(cfg.lrauv.map(l => BaseResourcesDir(l.clones.application)).getOrElse(BaseResourcesJar)).create()

  // `insert`s resolve under the missions directory of the workspace the job set before compiling
  private lazy val missions: Unit =
    Missions.createInstance(WorkspaceManager.getWorkspace.asInstanceOf[ServerWorkspace].missionsDir)
}

/*
 * Holds one process-wide Workspace, which is null until setWorkspace is called.
 */
package org.pritador.tethysl.workspace

object WorkspaceManager {
  private var workspace: Workspace = _
  
  def setWorkspace(s: Workspace): Unit =
    workspace = s
  
  def getWorkspace: Workspace = workspace
}

package org.pritador.tethysl.lsp.server

import org.eclipse.lsp4j.{DidChangeConfigurationParams, DidChangeWatchedFilesParams, DidChangeWorkspaceFoldersParams, ExecuteCommandParams, SymbolInformation, WorkspaceSymbolParams}
import org.eclipse.lsp4j.services.WorkspaceService

import java.util
import java.util.concurrent.CompletableFuture
import scala.concurrent.Future

/**
 * Serves the language-server workspace requests. Only executeCommand acts, by dispatching through
 * TLServerCommands; the other handlers log their parameters at error level.
 */
class TLWorkspaceService extends WorkspaceService {

    import scala.concurrent.ExecutionContext.Implicits.global
    import Util._

    def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {
        scribe.error(s"params=${params}")
        ???
    }

    def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = {
        // Notifications return Unit, so the changes are only logged and nothing is sent back to
        // the client.
        scribe.error(s"didChangeWatchedFiles: params=${params}")
        
    }

    override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = {
        scribe.error(s"didChangeWorkspaceFolders: params=${params}")
    }

    /**
     * Runs on the global pool rather than the calling thread. It always completes with null,
     * because commands return nothing.
     */
    override def executeCommand(params: ExecuteCommandParams): CompletableFuture[AnyRef] =
        // Future uses the global ExecutionContext imported at the top of the class, and
        // asJavaObject hands it to lsp4j as a CompletableFuture.
        Future {
            scribe.debug(s"executeCommand: params=${params}")

            // TLServerCommands.from maps the command string to an Option, so an unknown id falls
            // to None rather than throwing.
            TLServerCommands.from(params.getCommand) match {
                // An exception from execute fails the future instead of reaching the caller.
                case Some(cmd) => cmd.execute()
                // An unknown id is only logged. The future still completes normally with null.
                case None      => scribe.warn(s"unrecognized command=${params.getCommand}")
            }
            null

        }.asJavaObject

    override def symbol(
        params: WorkspaceSymbolParams
    ): CompletableFuture[util.List[_ <: SymbolInformation]] = {
        scribe.error(s"params=${params}")
        ???
    }

}

/*
 * Implements the language server entry points for the lsp4j launcher. initialize picks the
 * workspace root, builds the compiler core for it and advertises the server's capabilities.
 * connect hands the client to TLClient, shutdown marks a clean stop, and exit ends the process
 * with a code that depends on whether shutdown ran first.
 */
package org.pritador.tethysl.lsp.server

import java.io.File
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.{
  CompletionOptions,
  ExecuteCommandOptions,
  InitializeParams,
  InitializeResult,
  InitializedParams,
  ServerCapabilities,
  TextDocumentSyncKind,
  WorkDoneProgressCancelParams
}
import org.eclipse.lsp4j.services.{
  LanguageClient,
  LanguageClientAware,
  LanguageServer,
  TextDocumentService,
  WorkspaceService
}
import org.pritador.tethysl.lsp.TLCompiler

import scala.jdk.CollectionConverters._
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import Util._

class TLServer extends LanguageServer with LanguageClientAware {

  private val textDocumentService = new TLTextDocumentService()
  private val workspaceService    = new TLWorkspaceService()
  /**
   * Process exit code: stays 1 unless shutdown ran before exit, when it becomes 0.
   */
  private var errorCode           = 1
  private var rootUriOpt: Option[String] = None

  def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = Future {
    scribe.trace(s"server.initialize params=$params")

    val workspacesOpt = Option(params.getWorkspaceFolders)
    scribe.debug("workspacesOpt=" + workspacesOpt)

    val rootUri =
      workspacesOpt match {
        // Only the first workspace folder is used; if there are more, a warning is logged.
        case Some(workspaces) if workspaces.size() > 0 =>
          if (workspaces.size() > 1)
            scribe.warn("multiple workspaces!: " + workspaces.size())
          workspaces.get(0).getUri
        // no workspace folder given: fall back to a local "missions" directory
        case _ =>
          // Example: started in /work, the root becomes file:/work/missions/ (with a trailing
          // slash only if the directory exists).
          new File("missions").getAbsoluteFile.toURI.toString
      }

    // The compiler core is built for the root before capabilities are returned, so it exists
    // before the client sends any document requests.
    TLCompiler.createTethysLCore(rootUri)
    rootUriOpt = Some(rootUri)

    val completionOptions   = new CompletionOptions()
    val serverCapabilities  = new ServerCapabilities()
    // Full sync means the client sends the whole document text on every change.
    serverCapabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    serverCapabilities.setCompletionProvider(completionOptions)
    serverCapabilities.setHoverProvider(true)
    serverCapabilities.setDefinitionProvider(true)
    serverCapabilities.setDocumentFormattingProvider(true)
    serverCapabilities.setDocumentSymbolProvider(true)
    // Advertises every command name in TLServerCommands.all, converted to a Java list.
    serverCapabilities.setExecuteCommandProvider(new ExecuteCommandOptions(TLServerCommands.all.asJava))

    new InitializeResult(serverCapabilities)

  }.asJava

  override def initialized(params: InitializedParams): Unit =
    scribe.trace("server.initialized")

  def shutdown(): CompletableFuture[Object] = Future[Object] {
    scribe.debug("server.shutdown")
    errorCode = 0
    ""
  }.asJava

  def exit(): Unit = {
    scribe.info("exit")
    // Ends the JVM directly, using the code that shutdown may have set.
    System.exit(errorCode)
  }

  def getTextDocumentService(): TextDocumentService = textDocumentService

  def getWorkspaceService(): WorkspaceService = workspaceService

  override def connect(client: LanguageClient): Unit =
    // Gives the client to TLClient, which all outbound messages go through.
    TLClient.setClient(client)

  override def cancelProgress(params: WorkDoneProgressCancelParams): Unit =
    // Progress cancellation from the client is not supported and throws.
    throw new UnsupportedOperationException
}

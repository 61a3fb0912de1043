/*
 * Holds the one language client the server talks to and sends it diagnostics, info messages,
 * progress requests and file-creation edits. The client is stored by setClient once the server
 * connects, and until then every outbound call here does nothing (createProgress yields None).
 * Diagnostic publishing goes through one private helper that wraps a list in
 * PublishDiagnosticsParams, and createFile chains two workspace edits so that content goes in only
 * after the file has been created.
 */
package org.pritador.tethysl.lsp.server

import java.util
import java.util.UUID

import org.eclipse.lsp4j.{ApplyWorkspaceEditParams, ApplyWorkspaceEditResponse, CreateFile, CreateFileOptions, Diagnostic, MessageParams, MessageType, Position, PublishDiagnosticsParams, Range, ResourceOperation, TextDocumentEdit, TextEdit, VersionedTextDocumentIdentifier, WorkDoneProgressCreateParams, WorkspaceEdit}
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient

import scala.concurrent.{ExecutionContext, Future}

object TLClient {

  /**
   * Mutable shared state: None until setClient runs, so calls made before the connection are
   * silently dropped.
   */
  private var clientOpt: Option[LanguageClient] = None

  def setClient(c: LanguageClient): Unit = clientOpt = Some(c)

  /**
   * Sends a list holding just this diagnostic, which replaces whatever the client was showing for
   * the uri.
   */
  def publishDiagnostic(uri: String, version: Int, diagnostic: Diagnostic): Unit = {
    clientOpt.foreach(client => publishDiagnostic(client, uri, version, util.Collections.singletonList(diagnostic)))
  }

  /**
   * Sends an empty list, which clears every diagnostic the client shows for the uri.
   */
  def publishDiagnostic(uri: String, version: Int): Unit = {
    clientOpt.foreach(client => publishDiagnostic(client, uri, version, util.Collections.emptyList[Diagnostic]()))
  }

  private def publishDiagnostic(client: LanguageClient, uri: String, version: Int, diagnostics: java.util.List[Diagnostic]): Unit = {
    val params = new PublishDiagnosticsParams(uri, diagnostics, version)
    scribe.debug("publishing diagnostics params=" + params)
    client.publishDiagnostics(params)
  }

  def showInfo(msg: String): Unit = {
    clientOpt.foreach(client =>
      client.showMessage(new MessageParams(MessageType.Info, msg))
    )
  }


  def createProgress(title: String)(implicit ec: ExecutionContext): Future[Option[LClientProgress]] = {
    clientOpt match {
      case Some(client) =>
        // Token is the first 8 characters of a random UUID and later identifies the progress to
        // the client.
        val token = UUID.randomUUID().toString.substring(0, 8)
        val params = new WorkDoneProgressCreateParams(Either.forLeft(token))
        val cf = client.createProgress(params)
        import scala.compat.java8.FutureConverters._
        // The future completes only once the client has accepted the create request, so progress
        // is never reported under an unregistered token.
        cf.toScala
          .map(_ => Some(new LClientProgress(token, title, client)))
      // With no client the result is None, run on the caller's execution context.
      case None => Future(None)
    }
  }

  def createFile(uri: String, content: String): Unit = {
    clientOpt.foreach(client => doCreateFile(client, uri, content))
  }

  private def doCreateFile(client: LanguageClient, uri: String, content: String): Unit = {
    scribe.debug("createFile: uri=" + uri)

    import scala.compat.java8.FutureConverters._
    import scala.concurrent.ExecutionContext.Implicits.global

    // Wraps a single change in its own WorkspaceEdit and turns the client's CompletableFuture into
    // a Scala Future.
    def doChange(change: Either[TextDocumentEdit, ResourceOperation]): Future[ApplyWorkspaceEditResponse] = {
      val changes = new util.ArrayList[Either[TextDocumentEdit, ResourceOperation]]()
      changes.add(change)
      val params = new ApplyWorkspaceEditParams(new WorkspaceEdit(changes))
      client.applyEdit(params).toScala
    }

    // Options are (overwrite = true, ignoreIfExists = false), so an existing file is replaced
    // instead of skipped.
    val opts = new CreateFileOptions(true, false)
    val ro = new CreateFile(uri, opts)
    val createOverwriteOperation = Either.forRight[TextDocumentEdit, ResourceOperation](ro)

    // A null version lets the edit apply whatever version the newly created document has.
    val version = new VersionedTextDocumentIdentifier(uri, null)
    // An empty range at 0:0 inserts the whole content into the empty file.
    val edit = new TextEdit(new Range(new Position(0, 0), new Position(0, 0)), content)
    val edits = new util.ArrayList[TextEdit]()
    edits.add(edit)
    val tde = new TextDocumentEdit(version, edits)
    val putContentEdit = Either.forLeft[TextDocumentEdit, ResourceOperation](tde)

    // first create (or overwrite) the file, then insert the content
    for {
      response2 <- doChange(createOverwriteOperation)
    } {
      scribe.debug("createOverwriteOperation isApplied=" + response2.isApplied)
      // The content edit is sent only after the create is applied, and a refusal of either step is
      // only logged, since createFile returns Unit.
      if (response2.isApplied) {
        for {
          response3 <- doChange(putContentEdit)
        } {
          scribe.debug("putContentEdit isApplied=" + response3.isApplied)
          if (!response3.isApplied) {
            scribe.warn("putContentEdit failure reason: " + response3.getFailureReason)
          }
        }
      } else {
        scribe.warn("createOperation failure reason: " + response2.getFailureReason)
      }
    }
  }

}

/*
 * Runs one scripted editor session against the TethysL language server, started as a separate Java
 * process with this program's class path and spoken to over its stdin and stdout through lsp4j.
 * main opens a mission, sends edits, asks for completion, hover, definition, symbols and
 * formatting, runs three workspace commands, waits for an XML file the server writes, then shuts
 * down and prints each result. EditorClient keeps what the server sends in blocking queues, so the
 * calling thread can wait for asynchronous notifications. TLServerTest reuses EditorClient
 * together with connect, initializeParams and position.
 */
package org.pritador.tethysl.lsp

import java.io.{File, InputStream, OutputStream}
import java.nio.file.{Files, Path, Paths}
import java.net.URI
import java.util.concurrent.{CompletableFuture, LinkedBlockingQueue, TimeUnit}

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.{LanguageClient, LanguageServer}

import scala.jdk.CollectionConverters._

/**
 * Example client: does an editor's part of a session with `tethysl lsp-server` over its stdin and
 * stdout. Usage (see README): `ExampleClient <workspace folder> <mission file in it>`.
 */
object ExampleClient {

  /** The editor side: keeps what the server publishes and applies its workspace edits to the files. */
  class EditorClient extends LanguageClient {
    /**
     * These queues are filled on lsp4j's listener thread and drained by the caller with timed
     * polls, which lets a request thread wait for a notification.
     */
    val diagnostics = new LinkedBlockingQueue[PublishDiagnosticsParams]
    val messages    = new LinkedBlockingQueue[String]
    val written     = new LinkedBlockingQueue[Path]

    def telemetryEvent(o: Object): Unit = ()
    def publishDiagnostics(p: PublishDiagnosticsParams): Unit = diagnostics.put(p)
    def showMessage(p: MessageParams): Unit = messages.put(p.getMessage)
    /**
     * No action is chosen for any message request.
     */
    def showMessageRequest(p: ShowMessageRequestParams): CompletableFuture[MessageActionItem] = CompletableFuture.completedFuture(null)
    def logMessage(p: MessageParams): Unit = ()
    override def createProgress(p: WorkDoneProgressCreateParams): CompletableFuture[Void] = CompletableFuture.completedFuture(null)
    override def notifyProgress(p: ProgressParams): Unit = ()

    /** The server creates a file (made empty), then inserts its whole content at 0,0. */
    override def applyEdit(p: ApplyWorkspaceEditParams): CompletableFuture[ApplyWorkspaceEditResponse] = {
      // Each change is either a resource operation, taken as a CreateFile and emptied, or a text
      // edit. Edit ranges are not read: all new texts are joined in order and placed before the
      // current content, which matches an insert at 0,0 into the just-emptied file.
      p.getEdit.getDocumentChanges.asScala.foreach { change =>
        if (change.isRight) Files.writeString(path(change.getRight.asInstanceOf[CreateFile].getUri), "")
        else {
          val file = path(change.getLeft.getTextDocument.getUri)
          Files.writeString(file, change.getLeft.getEdits.asScala.map(_.getNewText).mkString + Files.readString(file))
          // Only edited files are queued, so a caller waiting on written gets the path after the
          // content is in place.
          written.put(file)
        }
      }
      CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(true))
    }

    /**
     * Returns null if nothing is published within 60 seconds.
     */
    def nextDiagnostics(): PublishDiagnosticsParams = diagnostics.poll(60, TimeUnit.SECONDS)
  }

  /**
   * Paths.get on a file URI decodes escapes such as %20, and the workspace with a space in its
   * name depends on that.
   */
  def path(uri: String): Path = Paths.get(new URI(uri))

  /** Connects the client to a server reading `in` and writing `out`; returns the server's proxy. */
  def connect(client: LanguageClient, in: InputStream, out: OutputStream): LanguageServer = {
    val launcher = LSPLauncher.createClientLauncher(client, in, out)
    // startListening reads in on a background thread, and the proxy's requests return futures that
    // are completed from that thread.
    launcher.startListening()
    launcher.getRemoteProxy
  }

  def initializeParams(workspace: File): InitializeParams = {
    val params = new InitializeParams
    // Only the workspace folder is set, and it is given as an absolute file URI.
    params.setWorkspaceFolders(List(new WorkspaceFolder(workspace.toPath.toAbsolutePath.toUri.toString, workspace.getName)).asJava)
    params
  }

  /** LSP position (zero-based) of the character at index of text. */
  def position(text: String, index: Int): Position = {
    val before = text.take(index)
    new Position(before.count(_ == '\n'), before.length - before.lastIndexOf('\n') - 1)
  }

  def main(args: Array[String]): Unit = {
    // Exactly two arguments are required; any other count throws a MatchError.
    val Array(workspace, mission) = args
    val file   = new File(workspace, mission).getAbsoluteFile
    val uri    = file.toPath.toUri.toString
    val doc    = new TextDocumentIdentifier(uri)
    val text   = Files.readString(file.toPath)
    val java   = s"${System.getProperty("java.home")}/bin/java"
    // The server uses the same java binary and class path as this program, and its stderr is
    // inherited, so only protocol messages reach the pipe read below.
    val server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "org.pritador.tethysl.cli.CliMain", "lsp-server")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val client = new EditorClient
    val proxy  = connect(client, server.getInputStream, server.getOutputStream)
    // The position is just after the end of the first match, so a pattern ending in "behavior "
    // asks about the character that follows it.
    def at(regex: String): Position = position(text, regex.r.findFirstMatchIn(text).get.end)
    def show(what: String, result: Any): Unit = println(s"== $what\n$result")
    // Each change sends the whole text without a range, with a version higher than the previous
    // one.
    def change(newText: String, version: Int): Unit =
      proxy.getTextDocumentService.didChange(new DidChangeTextDocumentParams(
        new VersionedTextDocumentIdentifier(uri, version), List(new TextDocumentContentChangeEvent(newText)).asJava))
    // getRight takes the hover contents to be MarkupContent.
    def hover(regex: String) = proxy.getTextDocumentService.hover(new HoverParams(doc, at(regex))).get.getContents.getRight.getValue

    show("initialize", proxy.initialize(initializeParams(new File(workspace))).get.getCapabilities)
    proxy.initialized(new InitializedParams)
    proxy.getTextDocumentService.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "tethysl", 1, text)))
    show("diagnostics on open", client.nextDiagnostics())
    // Appends X to the first setting name by capturing the newline, indentation, "set " and the
    // name, so the server should flag the setting; version 3 then restores the original text.
    change(text.replaceFirst("(\n\\s*set \\w+)", "$1X"), 2)
    show("diagnostics after misspelling the first setting", client.nextDiagnostics())
    change(text, 3)
    show("diagnostics after the fix", client.nextDiagnostics())
    def complete(regex: String) = proxy.getTextDocumentService.completion(new CompletionParams(doc, at(regex))).get.getLeft.asScala.map(_.getLabel)
    show("completion after `behavior `", complete("behavior "))
    show("completion in a behavior block", complete("\n\\s*behavior [^{]*\\{[^}]*?\n\\s*set "))
    show("hover on the keyword behavior", hover("\n\\s*behav"))
    show("hover on the behavior", hover("\n\\s*behavior \\w+:\\w"))
    show("hover on the setting", hover("\n\\s*set \\w"))
    show("hover on a unit", hover("\\d [a-z]"))
    show("definition of the setting", proxy.getTextDocumentService.definition(new DefinitionParams(doc, at("\n\\s*set \\w"))).get.getLeft)
    show("document symbols", proxy.getTextDocumentService.documentSymbol(new DocumentSymbolParams(doc)).get)
    def format() = proxy.getTextDocumentService.formatting(new DocumentFormattingParams(doc, new FormattingOptions(2, true))).get.get(0).getNewText
    show("formatting", format())
    for ((command, reply) <- List("reloadBaseInfo" -> "reloaded", "simplifyBehaviorSettings" -> "Simplified", "toggleGenerateXml" -> "XML")) {
      proxy.getWorkspaceService.executeCommand(new ExecuteCommandParams(s"tethysl.$command", List().asJava)).get
      // Polls until a message containing the expected word arrives or a poll times out and yields
      // null; find also stops at that null, so get returns either the message or null.
      show(command, Iterator.continually(client.messages.poll(60, TimeUnit.SECONDS)).find(m => m == null || m.contains(reply)).get)
    }
    // XML generation was switched on by the command loop, so this change makes the server write a
    // file through applyEdit, and its path arrives on written.
    change(text, 4)
    show("XML written by the server on the next change", Files.readString(client.written.poll(60, TimeUnit.SECONDS)))
    show("formatting, behavior settings not simplified", format())
    // shutdown is awaited before exit, the order LSP requires for a normal end of the server
    // process.
    proxy.shutdown().get
    proxy.exit()
    show("server exit code", server.waitFor())
  }
}

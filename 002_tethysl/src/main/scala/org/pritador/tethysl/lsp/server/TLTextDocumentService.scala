/*
 * Routes editor requests for open documents to one UriHandler per document URI. didOpen creates
 * and registers a handler and compiles the first text, didChange recompiles it with new text, and
 * didClose drops it. Completion, hover, definition and document symbols find the handler by URI
 * and run in a Scala Future on the global execution context, which asJava turns into the
 * CompletableFuture the protocol expects. Formatting instead returns a future that is already
 * complete. A request for a URI with no handler gets an empty list or null, and a change that
 * arrives before didOpen is logged and dropped.
 */
package org.pritador.tethysl.lsp.server

import java.util.Collections
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.adapters.{
  CodeActionResponseAdapter,
  DocumentSymbolResponseAdapter,
  LocationLinkListAdapter,
  PrepareRenameResponseAdapter,
  SemanticTokensFullDeltaResponseAdapter
}
import org.eclipse.lsp4j.jsonrpc.json.ResponseJsonAdapter
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.TextDocumentService
import org.pritador.tethysl.lsp.server.Util.XtensionScalaFuture

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The handler map is the only state shared between requests, and every lookup is keyed by the URI
 * string exactly as the client sends it.
 */
class TLTextDocumentService extends TextDocumentService {

  /**
    * Handler of each open document by URI
    */
  private val handlerByUri: mutable.HashMap[String, UriHandler] = mutable.HashMap[String, UriHandler]()

  /**
   * When no handler exists for the URI, the client gets an empty list rather than null, so it
   * shows no suggestions and reports no error.
   */
  override def completion(
      params: CompletionParams
  ): CompletableFuture[Either[java.util.List[CompletionItem], CompletionList]] =
    // The body runs on a global pool thread, so the handler is read there rather than on the
    // thread that delivered the request.
    Future[Either[java.util.List[CompletionItem], CompletionList]] {
      val uri              = params.getTextDocument.getUri
      val completionItems: java.util.List[CompletionItem] = handlerByUri.get(uri) match {
        case Some(uriHandler) => uriHandler.getCompletionItems(params)
        case None             => Collections.emptyList()
      }
      // The Left form is a plain list, not a CompletionList, so no isIncomplete flag is ever sent.
      Either.forLeft(completionItems)
    }.asJava

  override def resolveCompletionItem(unresolved: CompletionItem): CompletableFuture[CompletionItem] = {
    scribe.error(s"unresolved=$unresolved")
    ???
  }

  /**
   * A second didOpen for the same URI replaces the earlier handler with a fresh one, because put
   * overwrites, and the old compiled state is lost.
   */
  def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val uri     = params.getTextDocument.getUri
    val version = params.getTextDocument.getVersion
    val source  = params.getTextDocument.getText
    scribe.info(s"didOpen: uri=$uri")
    val uriHandler = new UriHandler(uri)
    // The handler is stored before compile runs, so the URI stays registered even if compilation
    // throws.
    handlerByUri.put(uri, uriHandler)
    uriHandler.compile(source, version)
  }

  def didChange(params: DidChangeTextDocumentParams): Unit = {
    val uri     = params.getTextDocument.getUri
    val version = params.getTextDocument.getVersion
    scribe.trace(s"didChange: params=$params")
    // only the first change is used, as it carries the full text
    params.getContentChanges.asScala.headOption.foreach { changeEvent =>
      val source = changeEvent.getText
      // A change for a URI that was never opened does not create a handler; the text is discarded
      // after logging.
      handlerByUri.get(uri) match {
        case Some(uriHandler) =>
          uriHandler.compile(source, version)
        case None             =>
          scribe.error(s"unexpected: no uriHandler by uri=$uri")
      }
    }
  }

  /**
   * After removal, requests for this URI fall into the no-handler branches until it is opened
   * again.
   */
  def didClose(params: DidCloseTextDocumentParams): Unit = {
    val uri = params.getTextDocument.getUri
    scribe.info(s"didClose: uri=$uri")
    handlerByUri.remove(uri)
  }

  def didSave(params: DidSaveTextDocumentParams): Unit = {
    scribe.info(s"didSave: params=$params")
  }

  override def hover(params: HoverParams): CompletableFuture[Hover] =
    Future {
      val uri = params.getTextDocument.getUri
      handlerByUri.get(uri) match {
        // A None from the handler becomes null, which the protocol reads as no hover at this
        // position.
        case Some(uriHandler) => uriHandler.getHover(params.getPosition) match {
          case None => null
          case Some(hover) => hover
        }
        case None => null
      }
    }.asJava

  /**
   * Logs the request at error level and always completes with null, so the client shows no
   * signature help.
   */
  override def signatureHelp(params: SignatureHelpParams): CompletableFuture[SignatureHelp] = Future[SignatureHelp] {
    scribe.error(s"signatureHelp: params=$params")
    null
  }.asJava

  @ResponseJsonAdapter(classOf[LocationLinkListAdapter])
  override def declaration(
      params: DeclarationParams
  ): Nothing = {
    scribe.error(s"declaration: params=$params")
    ???
  }

  @ResponseJsonAdapter(classOf[LocationLinkListAdapter])
  override def definition(
      params: DefinitionParams
  ): CompletableFuture[Either[java.util.List[_ <: Location], java.util.List[_ <: LocationLink]]] =
    // At most one location is returned, wrapped as the Location (Left) variant. For example,
    // Some(loc) becomes a one-element list [loc], while no handler or no location gives null
    // rather than an empty list.
    Future[Either[java.util.List[_ <: Location], java.util.List[_ <: LocationLink]]] {
        scribe.debug(s"definition: params=$params")
        val uri = params.getTextDocument.getUri
        handlerByUri.get(uri) match {
          case Some(uriHandler) =>
            uriHandler.getLocation(params.getPosition) match {
              case None => null
              case Some(location) => Either.forLeft(List(location).asJava)
            }
          case None => null
        }
  }.asJava

  @ResponseJsonAdapter(classOf[LocationLinkListAdapter])
  override def typeDefinition(
      params: TypeDefinitionParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  @ResponseJsonAdapter(classOf[LocationLinkListAdapter])
  override def implementation(
      params: ImplementationParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def references(params: ReferenceParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def documentHighlight(
      params: DocumentHighlightParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  @ResponseJsonAdapter(classOf[DocumentSymbolResponseAdapter])
  override def documentSymbol(
      params: DocumentSymbolParams
  ): CompletableFuture[java.util.List[Either[SymbolInformation, DocumentSymbol]]] = {
   // Yields at most one DocumentSymbol, as the Right variant. The flatMap folds a missing handler
   // and a handler without a symbol into the same None, which becomes an empty list.
   Future {
     scribe.debug(s"params=$params")
     val uri = params.getTextDocument.getUri
     val docSymbolOpt = handlerByUri.get(uri).flatMap(_.getDocumentSymbol)
     docSymbolOpt
       .map(ds => Either.forRight[SymbolInformation, DocumentSymbol](ds))
       .toList
       .asJava
   }.asJava
  }

  @ResponseJsonAdapter(classOf[CodeActionResponseAdapter])
  override def codeAction(params: CodeActionParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def resolveCodeAction(unresolved: CodeAction): Nothing = {
    scribe.error(s"unresolved=$unresolved")
    ???
  }

  override def codeLens(params: CodeLensParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def resolveCodeLens(unresolved: CodeLens): Nothing = {
    scribe.error(s"unresolved=$unresolved")
    ???
  }

  /**
   * Unlike the other handled requests, formatting runs on the calling thread, and the returned
   * future is already complete.
   */
  override def formatting(params: DocumentFormattingParams): CompletableFuture[java.util.List[_ <: TextEdit]] = {
    scribe.debug(s"formatting: params=$params")
    val uri = params.getTextDocument.getUri
    val list = handlerByUri.get(uri) match {
      case None => null
      case Some(uriHandler) =>
        val textEditOpt = uriHandler.formatSource()
        // A single TextEdit from the handler becomes a one-element list. None becomes null, as
        // does a missing handler, so the client applies no edits.
        textEditOpt.map(Collections.singletonList).orNull
    }
    CompletableFuture.completedFuture(list)
  }

  override def rangeFormatting(
      params: DocumentRangeFormattingParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def onTypeFormatting(
      params: DocumentOnTypeFormattingParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def rename(params: RenameParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def willSave(params: WillSaveTextDocumentParams): Unit = {
    // Do nothing
  }

  override def willSaveWaitUntil(
      params: WillSaveTextDocumentParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def documentLink(params: DocumentLinkParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def documentLinkResolve(params: DocumentLink): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def documentColor(params: DocumentColorParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def colorPresentation(
      params: ColorPresentationParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def foldingRange(params: FoldingRangeRequestParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  @ResponseJsonAdapter(classOf[PrepareRenameResponseAdapter])
  override def prepareRename(params: PrepareRenameParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def typeHierarchy(params: TypeHierarchyParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def resolveTypeHierarchy(params: ResolveTypeHierarchyItemParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def prepareCallHierarchy(
      params: CallHierarchyPrepareParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def callHierarchyIncomingCalls(
      params: CallHierarchyIncomingCallsParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def callHierarchyOutgoingCalls(
      params: CallHierarchyOutgoingCallsParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def selectionRange(params: SelectionRangeParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def semanticTokensFull(params: SemanticTokensParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  @ResponseJsonAdapter(classOf[SemanticTokensFullDeltaResponseAdapter])
  override def semanticTokensFullDelta(
      params: SemanticTokensDeltaParams
  ): Nothing = {
    scribe.error(s"params=$params")
    ???
  }

  override def semanticTokensRange(params: SemanticTokensRangeParams): Nothing = {
    scribe.error(s"params=$params")
    ???
  }
}

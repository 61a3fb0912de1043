/*
 * Each request reads the source and compile result left by the last call to compile, so hover,
 * definition, outline and completion give nothing useful before the first compile. Source indices
 * in the result are turned into the client's zero-based line and character positions by range, and
 * client positions are passed straight to smartAt. Definition lookups come from the compiler, the
 * missions directory or the current result, and any answer that is a plain path is turned into a
 * file URI. Formatting reparses the stored text and replaces it whole.
 */
package org.pritador.tethysl.lsp.server

import java.nio.file.Paths

import org.eclipse.lsp4j.{CompletionItem, CompletionParams, DocumentSymbol, Hover, Location, MarkupContent, Position, Range, SymbolKind, TextEdit}
import org.pritador.tethysl.core.{CompileResultFailure, CompileResultSuccess, Missions, ParseResultSuccessBase, Prettify, cutil}
import org.pritador.tethysl.core.dsl.{SmartBehavior, SmartBehaviorSetting, SmartExternalDef, SmartInsert, SmartUnit, SmartWithDefinition, TethysLSource}
import org.pritador.tethysl.core.parsing.ast._
import org.pritador.tethysl.lsp.{TLCompileResult, TLCompiler}

import scala.jdk.CollectionConverters._

/**
 * Serves the requests for one open document: keeps its last source and compile result.
 * Compiles share the parser's and validator's state, so they run one at a time (UriHandler.lock).
 */
class UriHandler(uri: String) {

  private var source: String = ""
  private var lastResultOpt: Option[TLCompileResult] = None

  /**
   * The stored source is set before compiling, so completion and formatting see the same text as
   * the stored result. Only a successful compile with the XML option on writes a file, at the
   * document's URI with the .tx extension.
   */
  def compile(source: String, version: Int): Unit = UriHandler.lock.synchronized {
    this.source = source
    val result = TLCompiler.compile(source, uri, version)
    lastResultOpt = Some(result)
    result.compileResult match {
      case s: CompileResultSuccess if TLServerCommands.doXml =>
        TLClient.createFile(cutil.replaceExtension(uri, ".tx"), s.xml)
      case _ =>
    }
  }

  def getCompletionItems(params: CompletionParams): java.util.List[CompletionItem] = UriHandler.lock.synchronized {
    Completions.instance.getCompletionItems(params, source, lastResultOpt)
  }

  def getHover(pos: Position): Option[Hover] =
    smartAt(pos).map(smart => new Hover(new MarkupContent("markdown", smart.getMarkdown)))

  /**
   * Each kind of smart item resolves its own way. An insert points at the very start of the
   * inserted mission file.
   */
  def getLocation(pos: Position): Option[Location] = smartAt(pos).flatMap {
    case s: SmartExternalDef     => TLCompiler.getLocationForQID(s.qid)
    case s: SmartBehavior        => TLCompiler.getLocationForBehavior(s.behavior.gid.lexeme)
    case s: SmartBehaviorSetting => TLCompiler.getLocationForBehavior(s.behavior.gid.lexeme, Some(s.idExpression.id))
    case s: SmartUnit            => s.u.position.flatMap(TLCompiler.getLocationForUnit)
    case s: SmartInsert          => Some(new Location(Missions.instance.resolveMissionPath(s.relUri), new Range(new Position(0, 0), new Position(0, 0))))
    case s: SmartWithDefinition  => s.definitionSymbolEntry.smartDefinition.map { d =>
      val tls = d.getTethysLSource
      // Reference equality: the definition is in this document only if its source object is the
      // one from the last compile; otherwise its filename is resolved under the missions
      // directory.
      val defUri = if (lastResultOpt.exists(_.tethysLSource eq tls)) uri else Missions.instance.resolveMissionPath(tls.filename)
      new Location(defUri, range(tls.text, d.sir.index, d.sir.indexLim))
    }
    case _ => None
  }.map { loc =>
    // The locations built from the lrauv and missions directories are paths; the client wants URIs.
    if (!loc.getUri.startsWith("file:")) loc.setUri(Paths.get(loc.getUri).toUri.toString)
    loc
  }

  /**
   * The outline starts at the top-level mission element, even after a failed compile that still
   * produced one. Nested aggregates recurse through elem and choice, and choices of other kinds
   * are left out.
   */
  def getDocumentSymbol: Option[DocumentSymbol] = lastResultOpt.flatMap { r =>
    val text = r.tethysLSource.text

    def symbol(name: String, kind: SymbolKind, node: AstNode, selection: AstNode, children: Seq[DocumentSymbol] = Nil): DocumentSymbol =
      new DocumentSymbol(if (name.isEmpty) "(unnamed)" else name, kind, range(text, node.index, node.indexLim),
        range(text, selection.index, selection.indexLim), null, children.asJava)

    def args(d: Option[DefineArgs], kind: SymbolKind): Seq[DocumentSymbol] =
      d.toSeq.flatMap(_.args).map(a => symbol(a.id, kind, a, a.gid))

    def elem(e: MissionElem): DocumentSymbol = {
      val (kind, gid, choices) = e match {
        case m: MissionType   => (SymbolKind.Module, m.gid, m.choices)
        // An unnamed aggregate selects its keyword instead.
        case a: AggregateType => (SymbolKind.Namespace, a.gid.getOrElse(a.kw), a.choices)
      }
      symbol(e.id, kind, e, gid, args(e.defineArgs, SymbolKind.Variable) ++ args(e.defineOutput, SymbolKind.Field) ++ choices.flatMap(choice))
    }

    def choice(c: MATypeChoice): Option[DocumentSymbol] = c match {
      case MATypeChoiceAggregate(a)      => Some(elem(a))
      case MATypeChoiceAggregateMacro(m) => Some(elem(m.aggregate))
      case MATypeChoiceBehavior(b)       => Some(symbol(b.gid.lexeme, SymbolKind.Function, b, b.gid))
      case MATypeChoiceInsert(i)         => Some(symbol(cutil.unquote(i.gfile.lexeme), SymbolKind.File, i, i.gfile))
      case _                             => None
    }

    (r.compileResult match {
      case s: ParseResultSuccessBase => Some(s.topLevel)
      case f: CompileResultFailure   => f.topLevel
    }).map(t => elem(t.missionElem))
  }

  /**
   * Only syntax is checked, so a document that fails semantic checks can still be formatted.
   * Without a parse there is no edit.
   */
  def formatSource(): Option[TextEdit] = UriHandler.lock.synchronized {
    val tethyslSource = TethysLSource(source)
    TLCompiler.tethysl.compile(tethyslSource, onlySyntax = true) match {
      case pr: ParseResultSuccessBase =>
        val pretty = Prettify(tethyslSource, pr.topLevel, TLServerCommands.simpleBehaviorSettings)
        Some(new TextEdit(range(source, 0, source.length), pretty))
      case _ => None
    }
  }

  private def smartAt(pos: Position) =
    lastResultOpt.flatMap(_.tethysLSource.findSmartByIndex(pos.getLine, pos.getCharacter))

  /** LSP range (zero-based lines and characters) of the text from index up to indexLim. */
  private def range(text: String, index: Int, indexLim: Int): Range = {
    // Example: text "ab\ncd", i = 4 gives before = "ab\nc", one newline, character 4 - 2 - 1 = 1,
    // so position (1, 1). With no newline, lastIndexOf is -1 and the character is i itself.
    def position(i: Int): Position = {
      val before = text.take(i)
      new Position(before.count(_ == '\n'), before.length - before.lastIndexOf('\n') - 1)
    }
    new Range(position(index), position(indexLim))
  }
}

object UriHandler {
  /**
   * All handlers share this one lock, so compiles of different documents never overlap.
   */
  private val lock = new Object
}

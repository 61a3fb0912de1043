/*
 * Compiles TethysL source in two stages: a fastparse pass produces an AST or a syntax failure, and
 * an optional semantic pass validates that AST with an AstValidator and NameResolver and, on
 * success, converts it to XML. Syntax failures become a CompileResultFailure carrying a computed
 * position, a cleaned-up list of expected terminals and up to ten characters of the text found at
 * the failure point. The companion object keeps the resources given to prepare, and prepare must
 * be called before create.
 */
package org.pritador.tethysl.core

import fastparse.Parsed
import org.pritador.tethysl.core.dsl.{AstValidator, FailureAstValidationResult, MissionScript, NameResolver, SuccessAstValidationResult, TethysLSource}
import org.pritador.tethysl.core.info.{BaseInfo, ComponentMan, TethysDefs}
import org.pritador.tethysl.core.parsing.{ast, parser}
import org.pritador.tethysl.core.xml.TethysL2Xml

class TethysLCore(val baseResources: BaseResources) {

  val baseInfo: BaseInfo = new BaseInfo(baseResources)
  val tethysDefs: TethysDefs = this.baseInfo.tethysDefs

  /**
   * Only a directory-backed resource set has an LRAUV directory; any other BaseResources gives
   * None.
   */
  def getLrauvDir: Option[String] = baseResources match {
    case resourcesDir: BaseResourcesDir => Some(resourcesDir.lrauvDir)
    case _ => None
  }

  // an insert's own TethysLCore may have replaced the global instances that the LSP features read
  def reloadBaseInfo(): Unit = {
    // Both globals are taken from this core's baseInfo, so loadBaseInfo refreshes the same objects
    // that the globals now refer to.
    BaseInfo.instance = this.baseInfo
    ComponentMan.instance = this.baseInfo.componentMan
    this.baseInfo.loadBaseInfo()
  }

  def compile(tethysLSource: TethysLSource, onlySyntax: Boolean = false): CompileResult = {
    // Only the full compile resets AstValidator's shared state; compileReentrant skips this step.
    AstValidator.prepareForFullCompile()
    this.doSyntax(tethysLSource) match {
      case Left(failure) => failure
      case Right(topLevel) =>
        // With onlySyntax set, no name resolution or XML generation happens.
        if (onlySyntax)
          ParseResultSuccess(topLevel)
        else
          this.doSemantic(tethysLSource, topLevel)
    }
  }

  def parse(tethysLSource: TethysLSource): CompileResult = {
    this.doSyntax(tethysLSource) match {
      case Left(failure) => failure
      case Right(topLevel) => ParseResultSuccess(topLevel)
    }
  }

  /**
   * Does the same work as compile without onlySyntax, but never calls
   * AstValidator.prepareForFullCompile.
   */
  def compileReentrant(tethysLSource: TethysLSource): CompileResult = {
    scribe.debug(s"compileReentrant ${tethysLSource.filename}")
    this.doSyntax(tethysLSource) match {
      case Left(failure) => failure
      case Right(topLevel) => this.doSemantic(tethysLSource, topLevel)
    }
  }

  def resolveMissionScript(file: String): Option[MissionScript] = {
    // Gives None when Missions cannot resolve the file.
    Missions.instance.resolveMissionSource(file).map(contents => MissionScript(file, contents))
  }

  private def doSyntax(tethysLSource: TethysLSource): Either[CompileResultFailure, ast.TethysLTopLevel] = {

    def dissectFailure(tethysLSource: TethysLSource, failure: Parsed.Failure, foundOpt: Option[String]): CompileResultFailure = {

      def toSeq(fs: Seq[fastparse.internal.Lazy[String]]): Seq[String] = {
        // Traced terminals are reversed before distinct, so each duplicate keeps the position of
        // its last occurrence in the trace.
        fs.reverseIterator.map(_.apply()).toSeq.distinct
      }

      def translateForExpected(terminals: Seq[String]): Seq[String] = {
        // Whitespace, newline, "#" and filter terminals are dropped, while letter classes and "_"
        // collapse into one [identifier] entry. Any other quoted literal loses its outer quotes,
        // so "\"task\"" becomes task.
        val translation: Seq[Option[String]] = terminals.map({
          case "filter" => None
          case "\"#\"" => None
          case "\"_\"" => Some("[identifier]")
          case "\"\\\"\"" => Some("\"")
          case "\"\\n\"" => None
          case "[ \\t]" => None
          case "[A-Z]" => Some("[identifier]")
          case "[a-z]" => Some("[identifier]")
          case "[ \\t\\n]" => None
          case "\"\\\"\\\"\\\"\"" => Some("\"\"\"")
          case s if s.matches("\".*\"") => Some(s.substring(1, s.length - 1))
          case other => Some(other)
        })
        translation.flatten.distinct
      }

      val index = failure.index
      val position = cutil.computePositionFromIndex(tethysLSource.text, index)
      val msg = failure.msg
      val extra = failure.extra
      val traced = extra.trace()
      val terminals = toSeq(traced.terminals.value)
      val expectedList = translateForExpected(terminals)
      val expected = expectedList.mkString(" | ")
      // When no found text is passed in, the ten characters starting at the failure index are
      // used.
      val found = foundOpt.getOrElse(extra.input.slice(index, index + 10))

      CompileResultFailure(tethysLSource = tethysLSource, isSyntax = true, position = position,
        expected = expected, found = found, lexeme = "", msg = msg, expectedList = expectedList)
    }

    parser.parse(tethysLSource.text) match {
      case Parsed.Success(topLevel, _) =>
        scribe.debug("compiler: Parsed.Success");
        Right(topLevel)
      case failure@Parsed.Failure(_, index, extra) =>
        scribe.debug("compiler: Parsed.Failure");
        val found = extra.input.slice(index, index + 10)
        val originalFailure = dissectFailure(tethysLSource, failure, Some(found))
        // re-parse the input up to the failure point to report a failure from there, if any
        if (index < extra.input.length - 1) {
          val truncatedSrc = extra.input.slice(0, index)
          parser.parse(truncatedSrc) match {
            case failure@Parsed.Failure(_, _, _) => Left(dissectFailure(tethysLSource, failure, Some(found)))
            case Parsed.Success(_, _) => Left(originalFailure)
          }
        }
        else Left(originalFailure)
    }
  }

  private def doSemantic(tethysLSource: TethysLSource, topLevel: ast.TethysLTopLevel): CompileResult = {
    val ns = new NameResolver(baseInfo)
    val av = new AstValidator(topLevel, tethysLSource, ns)
    // A semantic failure's position comes from efmi.index, and its msg argument is given
    // efmi.found.
    av.validateTethysLTopLevel match {
      case SuccessAstValidationResult(nr) =>
        val info = nr.astValidationInfo()
        val xml = TethysL2Xml(topLevel, info)
        CompileResultSuccess(topLevel, nr, info, xml)
      case FailureAstValidationResult(_, efmi) =>
        CompileResultFailure(efmi.errCode, tethysLSource, false,
          cutil.computePositionFromIndex(tethysLSource.text, efmi.index), efmi.expected, efmi.found,
          efmi.lexeme.getOrElse(""),
          efmi.found, efmi.expectedList, Some(topLevel), efmi.nested)
    }
  }
}

object TethysLCore {
  /**
   * Stays false until prepare runs, and create checks it.
   */
  private var prepared: Boolean = false
  private var baseResources: BaseResources = null

  def prepare(baseResources: BaseResources): TethysLCore.type = {
    this.baseResources = baseResources
    this.prepared = true
    this
  }

  /**
   * Utility for code that wants to set resources without thinking about it.
   */
  def prepareForTesting(): TethysLCore.type = {
    prepare(BaseResourcesJar)
    this
  }

  def create(): TethysLCore = {
    // Throws IllegalArgumentException if prepare or prepareForTesting has not been called.
    require(prepared)
    new TethysLCore(baseResources)
  }
}

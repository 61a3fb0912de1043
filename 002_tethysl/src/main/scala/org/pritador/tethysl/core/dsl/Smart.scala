/*
 * Builds hover-style markdown for nodes of a parsed TethysL source. Each Smart case class ties one
 * AST node to a source range (sir), and the default getMarkdown puts an optional preamble above
 * that range's text in a tethysl code fence. Subclasses override the node, the range, the preamble
 * or the whole markdown, and pull descriptions from keyword metadata, component element info or
 * resolved behaviors. DocLinks builds the "More info" documentation links. setTethysLSource must
 * be called before any markdown that reads the source text or its URIs.
 */
package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.info.BaseInfo
import org.pritador.tethysl.core.parsing.ast.{AggregateType, AstNode, Behavior, DefineArgType, IdExpression, MissionElem, MissionType, Terminal}
import org.pritador.tethysl.core.parsing.units.UnitInfo
import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.core.info.ComponentMan

/**
 * A start index and an exclusive limit, used directly as slice bounds into the source text.
 */
case class SourceIndexRange(index: Int, indexLim: Int)

object DocLinks {

  private val baseUrl = "https://docs.example/internal/lrauv-mission-doc"

  /**
   * For example, the id "A:B" yields a link ending in "/behaviors/A/B/".
   */
  def behavior(id: String): String = {
    // Behavior ids are separated by ':'. Need to construct a url
    // by stitching the parts back together with slashes
    val path = id.split(":").mkString("/")
    s"$baseUrl/behaviors/$path/"
  }

  def behaviorSetting(id: String, settingId: String): String = {
    val url = behavior(id)
    // The setting id is lowercased so that it can serve as the page anchor.
    s"$url#${settingId.toLowerCase()}"
  }

  def keyword(keyword: String): String =
    s"$baseUrl/tethys/kw/#$keyword"

  def unit(name: String): String = s"$baseUrl/odefs/Units/#${name.toLowerCase()}"

  def universal(universal: String): String = s"$baseUrl/odefs/Universals/#${universal.toLowerCase()}"

}

sealed trait Smart  {

  /**
   * Stays null until setTethysLSource is called, and every getMarkdown or preamble that reads the
   * text, relativeUri or rootUri dereferences it.
   */
  private var tls: TethysLSource = _
  def setTethysLSource(s: TethysLSource): Unit =
     tls = s
  def getTethysLSource: TethysLSource = tls


  def astNode: AstNode

  /**
   * The default range runs from the node's start to its limit; several subclasses narrow or widen
   * it.
   */
  def sir: SourceIndexRange = SourceIndexRange(astNode.index, astNode.indexLim)
  
  def getSourceChunk(source: String): String = {
    
    // Scala's slice clamps out-of-range bounds, so a bad range gives a shorter or empty string
    // rather than an exception.
    source.slice(sir.index, sir.indexLim)
  }

  def markdownPreamble: Option[String] = None

  def getMarkdown: String = {
    val chunk = getSourceChunk(getTethysLSource.text)
    // An empty chunk adds no fence, leaving just the preamble or an empty string.
    val chunkMarkdown = if (chunk.nonEmpty) {
      List( "```tethysl", chunk, "```" ).mkString( "\n" )
    } else ""

    markdownPreamble.map(_ + "\n").getOrElse("") + chunkMarkdown
  }

}

case class SmartBase(astNode: AstNode, preamble: Option[String] = None) extends Smart {

  override def markdownPreamble: Option[String] = preamble

}

object SmartKeyword {

  /**
   * Lazy, so the metadata is fetched and logged once, on the first keyword lookup.
   */
  private lazy val tethysMeta = {
    val tm = BaseInfo.getTethysMeta
    scribe.debug(s"tm=$tm")
    tm
  }

  private def getDoc(kw: Terminal): String = {
    val keyword = kw.lexeme.toLowerCase
    // The match is exact against the lowercased lexeme, so a keyword stored with capitals would
    // never be found.
    val baseDoc = tethysMeta.keywordDocs.find(_.keyword == keyword)
      .map(_.doc)
      .getOrElse("(TODO: brief description of this construct)")

    val moreInfo = s"More info: <${DocLinks.keyword(keyword)}>"
    List(baseDoc, "\n---\n", moreInfo).mkString("\n")
  }

}

case class SmartKeyword(kw: Terminal) extends Smart {

  import SmartKeyword.*

  override def astNode: Terminal = kw

  /**
   * Shows only the lexeme and its doc, ignoring both the range and the source text.
   */
  override def getMarkdown: String = List("```tethysl",
    kw.lexeme, "```",
    getDoc(kw)).mkString("\n")
}

case class SmartExternalDef(idExpr: IdExpression, qid: QID) extends Smart {

  override def astNode: AstNode = idExpr

  override def getMarkdown: String = List("```tethysl",
    idExpr.fullId, "```",
    getDoc).mkString("\n")

  private def getDoc: String = {
    // Happy path assumes just 1 ColonPrefixed
    idExpr.ps match
      case Seq(cp) =>
        getDocPrefix(cp)
      case _ =>
        ""
  }

   private def getDocPrefix(cp: org.pritador.tethysl.core.parsing.ast.ColonPrefixed): String = {
     (cp.prefix: @unchecked) match
       case "Universal" =>
         // Universals link straight to their docs page, keyed by the simple id.
         List("\n---\n",s"More info: <${DocLinks.universal(idExpr.simpleId)}>").mkString("\n")
       case _ =>
         ComponentMan.instance.getElementURI(qid) match
           case Some(e) =>
             // The greedy ".*" removes everything up to the last dot, so "a.b.c" becomes "c".
             val simpleSettingId = qid.id.replaceFirst("^.*\\.", "")
             List(
               s"`$simpleSettingId`: ${e.elementType}",
               "\n---\n",
               e.description.getOrElse(""),
               "\n---\n",
               s"Unit: ${e.unitId}"
               ).mkString("\n")
           case None =>
             // Shown when the component manager has no element for this qid.
             s"TODO: other SmartExternalDef: `$qid`"
   }

}

case class SmartBehavior(behavior: Behavior) extends Smart {
  override def astNode: AstNode = behavior.gid

  /**
   * The range runs from the behavior keyword through the end of its id, so the chunk shows the
   * header rather than the whole block.
   */
  override def sir: SourceIndexRange =  SourceIndexRange(behavior.kw.index, behavior.gid.indexLim)

  override def markdownPreamble: Option[String] =  {
    val numSettings = behavior.block.settings.length
    val what = behavior.what
    val behaviorId= behavior.gid.lexeme
    val relativeUri = getTethysLSource.relativeUri
    val moreInfo = s"More info: <${DocLinks.behavior(behaviorId)}>"
    Some(List( s"Invoked $what",
    s"- File: $relativeUri",
    s"- Settings: $numSettings",
    "\n---\n",
    moreInfo).mkString("\n"))
  }
}

case class SmartBehaviorSetting(behavior: Behavior, idExpression: IdExpression) extends Smart {

  override def astNode: AstNode = idExpression

  override def sir: SourceIndexRange =  SourceIndexRange(idExpression.index, idExpression.indexLim)

  override def markdownPreamble: Option[String] = {
    val what = behavior.what
    val behaviorId= behavior.gid.lexeme
    // A missing element falls back to "setting", an empty description and "(no unit)".
    val simpleSettingId = idExpression.id.replaceFirst("^.*\\.", "")
    val elementUris = behavior.resolvedBehavior.elementUris
    val elementUriOpt = elementUris.find(_.name == simpleSettingId)
    val elementType = elementUriOpt.map(e => s"`${e.elementType}`").getOrElse("setting")
    val description = elementUriOpt.flatMap(_.description).getOrElse("")
    val unitStr = elementUriOpt.map(e => s"Unit: ${e.unitId}").getOrElse("(no unit)")
    val moreInfo = s"More info: <${DocLinks.behaviorSetting(behaviorId, simpleSettingId)}>"
    Some(List(
      s"`$simpleSettingId`: $elementType in $what `$behaviorId`",
      "\n---\n",
      description,
      "\n---\n",
      unitStr,
      "\n---\n",
      moreInfo,
    ).mkString("\n"))
  }
}

case class SmartDefineArg(astNode: DefineArgType,
                            isOutput: Boolean,
                            preamble: Option[String] = None) extends Smart {

  override def markdownPreamble: Option[String] = preamble

  override def getMarkdown: String = {
    val source = getTethysLSource.text
    val index = astNode.index
    // The slice stops at the end of the expression, so the description is left out of the fence
    // and rendered separately below.
    val indexLim = astNode.expression.indexLim
    val definitionPart = source.slice(index, indexLim)
    val descriptionStr = astNode.description.map { d =>
      val u = cutil.unquoteTriple(d.lexeme)
      val c = cutil.formatFreeContents(u)
      // A description that formats to nothing adds no separator.
      if (c.nonEmpty) s"\n---\n\n$c" else ""
    }.getOrElse("")

    // The preamble is appended with no separator, so it must carry its own leading text, for
    // example " (required)".
    val argOrOutStr = (if (isOutput) "Output" else "Argument") + markdownPreamble.getOrElse("")
    val relativeUri = getTethysLSource.relativeUri
    List(
      s"- $argOrOutStr",
      s"- File: `$relativeUri`",
      "\n---\n",
      "```tethysl", definitionPart, "```").mkString("\n") + descriptionStr
  }

}

case class SmartWithDefinition(astNode: AstNode, definitionSymbolEntry: SymbolEntry) extends Smart {

  /**
   * Uses the definition's own markdown when it has one; otherwise it falls back to this node's raw
   * source without a fence.
   */
  override def getMarkdown: String = definitionSymbolEntry.smartDefinition
    .map(_.getMarkdown)
    .getOrElse(getSourceChunk(getTethysLSource.text))

}

case class SmartInsert(gfile: Terminal) extends Smart {
  override def astNode: AstNode = gfile

  /**
   * The quoted file lexeme is unquoted and then given the ".tethysl" extension through cutil.
   */
  def relUri: String = cutil.addExtension(cutil.unquote(gfile.lexeme), ".tethysl")
  def sourceUri: String = {
    val rootUri = getTethysLSource.rootUri
    // Joined with "/", so rootUri is expected to have no trailing slash.
    rootUri + "/" + relUri
  }

  override def getMarkdown: String = {
    // Only the relative path is shown, so this does not need the source to be set.
    s"File: `$relUri`"
  }
}

case class SmartTerminal(t: Terminal, preamble: Option[String] = None) extends Smart {
  override def astNode: AstNode = t

  override def markdownPreamble: Option[String] = preamble
}

/**
 * A mission or aggregate, found from its keyword up to its id.
 */
case class SmartMissionElem(typ: MissionElem) extends Smart {
  override def astNode: AstNode = typ

  override def sir: SourceIndexRange = {
    val head = typ match {
      case m: MissionType   => m.gid
      // An aggregate without an id ends the range at its keyword.
      case a: AggregateType => a.gid.getOrElse(a.kw)
    }
    SourceIndexRange(typ.index, head.indexLim)
  }

  override def markdownPreamble: Option[String] = Some(List(
    s"Defined ${typ.what}",
    s"- File: ${getTethysLSource.relativeUri}",
    s"- Arguments: ${typ.defineArgs.map(_.args.length).getOrElse(0)}").mkString("\n"))
}

case class SmartUnit(gUnits: Terminal, u: UnitInfo) extends Smart {
  override def astNode: AstNode = gUnits

  /**
   * The default getMarkdown adds the units terminal's source text in a fence below this preamble.
   */
  override def markdownPreamble: Option[String] = Some(List(
    s"Unit `${u.name}`",
    s"- Abbreviation: ${u.abbreviation.getOrElse("(none)")}",
    s"- Base unit: ${u.effectiveBaseUnit}",
    "\n---\n",
    s"More info: <${DocLinks.unit(u.name)}>").mkString("\n"))
}

/*
 * Keeps source text and its origin URIs, and collects Smart entries so a line and column position
 * can be mapped back to the innermost Smart spanning it. Each add method wraps an AST node in a
 * Smart, links it to this source, then appends it to an internal list that findSmartByIndex
 * searches.
 */
package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.cutil.computeIndexFromPosition
import org.pritador.tethysl.core.parsing.ast.{Behavior, IdExpression, Terminal}

import scala.collection.mutable.ListBuffer

/**
 * Used to relate given snippet back to its source.
 */
case class TethysLSource(text:String, filename:String="", _rusuOpt:Option[RootUriAndSourceUri]=None) {

  /**
   * Without a RootUriAndSourceUri, the root falls back to a fixed placeholder, while the source
   * and relative URIs fall back to filename.
   */
  def rootUri:String = _rusuOpt.map(_.rootUri).getOrElse("file:/ADHOC_ROOT_URI")
  def sourceUri:String = _rusuOpt.map(_.sourceUri).getOrElse(filename)
  def relativeUri:String = _rusuOpt.map(_.relativeUri).getOrElse(filename)

  private val smarts:ListBuffer[Smart] = ListBuffer()

  def addSmart(smart:Smart): Unit = {
    smart.setTethysLSource(this)
    smarts.append(smart)
  }

  def addSmartKeyword(kw:Terminal): Unit = addSmart(SmartKeyword(kw))

  def addSmartExternalDef(idExpr:IdExpression, qid:QID): Unit = addSmart(SmartExternalDef(idExpr, qid))

  def addSmartBehavior(behavior:Behavior): Unit = addSmart(SmartBehavior(behavior))

  def addSmartBehaviorSetting(behavior: Behavior, idExpression: IdExpression): Unit = {
    addSmart(SmartBehaviorSetting(behavior, idExpression))
  }

  /**
   * Returns None when no Smart's half-open range contains the index; equal-length spans keep
   * insertion order because sortBy is stable.
   */
  def findSmartByIndex(eLine:Int, eCol:Int):Option[Smart] = {
    // shift the given line and column by one before computing the index
    val line = eLine + 1
    val col = eCol + 1

    val index = computeIndexFromPosition(text, line, col)
    // innermost (shortest) smart containing the index
    smarts
      .filter(s => s.sir.index <= index && index < s.sir.indexLim)
      .sortBy(s => s.sir.indexLim - s.sir.index)
      .headOption
  }

}

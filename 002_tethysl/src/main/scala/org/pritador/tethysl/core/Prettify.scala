/*
 * Renders a parsed top-level TethysL tree as text by dispatching a PrettifyVisitor, set up with
 * simplifyBehaviorSettings, over it.
 */
package org.pritador.tethysl.core

import dsl.TethysLSource
import parsing.ast.TethysLTopLevel
import visitor.{AstVisitor, PrettifyVisitor}

object Prettify {

  def apply(tethyslSource: TethysLSource, topLevel: TethysLTopLevel, simplifyBehaviorSettings: Boolean = true): String = {
    AstVisitor.dispatch(topLevel, new PrettifyVisitor(simplifyBehaviorSettings))
  }

}

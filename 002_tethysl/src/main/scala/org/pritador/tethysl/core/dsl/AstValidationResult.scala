/*
 * Outcome of AST validation, carrying a NameResolver; the failure case adds an EFMI, and each
 * subclass fixes isSuccess to match its case.
 */
package org.pritador.tethysl.core.dsl

sealed abstract class AstValidationResult(nr:NameResolver) {
  val isSuccess:Boolean
}

case class FailureAstValidationResult(nr:NameResolver, efmi: EFMI) extends AstValidationResult(nr) {
  val isSuccess = false
}

case class SuccessAstValidationResult(nr:NameResolver) extends AstValidationResult(nr) {
  val isSuccess = true
}

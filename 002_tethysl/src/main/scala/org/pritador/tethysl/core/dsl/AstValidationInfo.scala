/*
 * Pairs an id with the Symbols used during AST validation.
 */
package org.pritador.tethysl.core.dsl

case class AstValidationInfo(id:String,
                             symbols:Symbols) {

}

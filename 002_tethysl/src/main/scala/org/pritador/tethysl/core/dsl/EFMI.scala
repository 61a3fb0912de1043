/*
 * Records a failure's error code, index, expected and found text, optional lexeme, alternatives
 * list and optional nested compile failure; only index has no default.
 */
package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.CompileResultFailure

case class EFMI(errCode:String="",
                 index:Int,
                 expected:String="",
                 found:String="",
                 lexeme:Option[String]=None,
                 expectedList: Seq[String] = Seq.empty,
                 nested:Option[CompileResultFailure]=None) {

}

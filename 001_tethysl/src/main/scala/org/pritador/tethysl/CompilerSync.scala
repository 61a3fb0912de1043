package org.pritador.tethysl

import org.pritador.tethysl.dsl.TethysLSource
import org.pritador.tethysl.dsl.compiler
import org.pritador.tethysl.shared.CompileResult

import scala.concurrent.duration._
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global

// Runs the asynchronous DSL compiler and blocks for its result
case class CompilerSync(onlySyntax: Boolean, xmlExtension: Option[String] = None) {
  def compile(source: TethysLSource): CompileResult = {
    val dslCompiler = new compiler(onlySyntax, xmlExtension)
    // Blocks at most 4 seconds; a slower compile makes Await.result throw a TimeoutException
    // instead of returning a result.
    Await.result(dslCompiler.compile(source), 4.seconds)
  }
}

/*
 * Pairs the source that was compiled with the core's compile result.
 */
package org.pritador.tethysl.lsp

import org.pritador.tethysl.core.CompileResult
import org.pritador.tethysl.core.dsl.TethysLSource

case class TLCompileResult(tethysLSource: TethysLSource, compileResult: CompileResult)

package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.parsing.ast.ArrayDeclType
import org.pritador.tethysl.core.parsing.units.UnitInfo

/**
 * One entry of the symbol table: an argument or output (qid prefix: the id of the element that
 * defines it), a universal, a module element or an argument of an inserted file.
 */
case class SymbolEntry(qid: QID,
                       unitInfo: UnitInfo,
                       arrayInfo: Option[ArrayDeclType] = None,
                       isOutput: Boolean = false,
                       smartDefinition: Option[Smart] = None)

/**
 * The symbols of one validated file: its arguments and outputs by id, which an insert of the file
 * may redefine.
 */
case class Symbols(settings: Map[String, SymbolEntry])

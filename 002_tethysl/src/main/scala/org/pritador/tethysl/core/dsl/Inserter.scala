package org.pritador.tethysl.core.dsl

/**
 * Records where a script was inserted from, for recursive-insertion messages.
 */
private sealed trait Inserter

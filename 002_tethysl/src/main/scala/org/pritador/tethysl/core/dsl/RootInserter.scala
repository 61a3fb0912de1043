package org.pritador.tethysl.core.dsl

/**
 * Singleton visible only inside package dsl; every use shares one instance.
 */
private case object RootInserter       extends Inserter

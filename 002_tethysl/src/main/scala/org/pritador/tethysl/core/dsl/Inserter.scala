package org.pritador.tethysl.core.dsl

/**
 * Records where a script was inserted from, for recursive-insertion messages.
 */
private sealed trait Inserter

/**
 * Singleton visible only inside package dsl; every use shares one instance.
 */
private case object RootInserter       extends Inserter

/**
 * Inserted from the mission element with the given id, at the given index of the inserting file.
 */
private case class MissionElemInserter(id: String, index: Option[Int], fileOpt: Option[String] = None) extends Inserter

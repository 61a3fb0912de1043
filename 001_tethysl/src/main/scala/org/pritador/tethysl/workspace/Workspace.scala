package org.pritador.tethysl.workspace

import org.pritador.tethysl.core.dsl.MissionScript

import scala.concurrent.Future

/**
 * One entry of a listing, as returned by listDirectory and getCommittedMissionNames.
 */
case class FileBase(name: String, isDir: Boolean)

case class Detail(text: String, link: Option[String] = None)

/**
 * Implementations must define the abstract members; methods whose body is ??? throw
 * scala.NotImplementedError at call time, not as a failed Future, unless overridden.
 */
trait Workspace {
  val `type`: String
  def detailsSummary: String
  def details: Map[String, Detail]

  val handlesSaveAndCommit: Boolean = false

  def listAllFileEntriesCached(): Future[Set[String]] = ???

  def listDirectory(dirName: String): Future[Seq[FileBase]]

  def getCommittedMissionNames(dir: String): Future[Seq[FileBase]] = ???

  /**
   * Synchronous lookup, unlike loadMission, which returns a Future.
   */
  def getMission(name: String): Option[MissionScript]

  def loadMission(name: String): Future[Option[MissionScript]]

  def saveMission(script: MissionScript): Future[String]

  def createDirectory(name: String): Future[String]

  /**
   * Defaults to loadMission, so saved and loaded missions are the same unless overridden.
   */
  def getSavedMission(name: String): Future[Option[MissionScript]] = loadMission(name)

  def commitMission(name: String, logMessage: String, tethyslContentsOpt: Option[String], xmlContentsOpt: Option[String]): Future[String] = ???

  def getCommittedMission(name: String): Future[Option[MissionScript]] = ???

  def deleteMission(name: String): Future[String] = ???

  /**
   * Defaults to deleteMission, which itself throws unless overridden.
   */
  def deleteSavedMission(name: String): Future[String] = deleteMission(name)

  /**
   * Remove a mission from source control.
   */
  def deleteCommittedMission(name: String, logMessage: String): Future[String] = ???

}

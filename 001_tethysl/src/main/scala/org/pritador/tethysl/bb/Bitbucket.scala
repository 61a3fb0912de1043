/*
 * Models paged JSON listings of accounts, repositories, branches and source entries, and decodes
 * raw JSON text into them or into the shared config and token types. Each reader runs circe's
 * auto-derived decoding and returns the value or throws, so callers never handle an Either.
 */
package org.pritador.tethysl.bb

import org.pritador.tethysl.shared.{AppConfig, AuthCodeResponse, RefreshTokenResponse, RootDir}

case class AccountInfo(username: String, display_name: Option[String])

/**
 * next carries the following page's link when present, and values holds this page's entries;
 * branch and source listings share this layout.
 */
case class RepoInfoResponse(
    next: Option[String],
    page: Option[Int],
    pagelen: Option[Int],
    size: Option[Int],
    values: Seq[RepoInfo])
case class RepoInfo(
    name: String,
    owner: RepoOwner,
    description: Option[String],
    is_private: Option[Boolean],
    updated_on: Option[String])
case class RepoOwner(username: Option[String] = None, nickname: Option[String] = None, display_name: Option[String] = None) {
  /**
   * Falls back from username to nickname; with both None, as when only display_name is set, it
   * returns "?".
   */
  def getUsername: String = username.orElse(nickname).getOrElse("?")
}

case class BranchInfoResponse(
    next: Option[String],
    page: Option[Int],
    pagelen: Option[Int],
    size: Option[Int],
    values: Seq[BranchInfo]
)

/**
 * Backticks let the JSON key type, a Scala keyword, be a field name.
 */
case class BranchInfo(name: String, `type`: String)

case class SourceInfoResponse(
    next: Option[String],
    page: Option[Int],
    pagelen: Option[Int],
    size: Option[Int],
    values: Seq[SourceInfo]
)

case class SourceInfo(path: String, `type`: String)

object readr {

  import io.circe.generic.auto._
  import io.circe.parser._

  def readAccountInfo(str: String): AccountInfo = {
    decode[AccountInfo](str) match {
      case Right(t) => t
      case Left(e) =>
        // The exception message embeds the whole input and the decoding error, and the error is
        // kept as cause; every reader below fails the same way.
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readRepoInfoResponse(str: String): RepoInfoResponse = {
    decode[RepoInfoResponse](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readAuthCodeResponse(str: String): AuthCodeResponse = {
    decode[AuthCodeResponse](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readRefreshTokenResponse(str: String): RefreshTokenResponse = {
    decode[RefreshTokenResponse](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readBranchInfoResponse(str: String): BranchInfoResponse = {
    decode[BranchInfoResponse](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readSourceInfoResponse(str: String): SourceInfoResponse = {
    decode[SourceInfoResponse](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  /**
   * The same decoding path serves the shared config and root directory types, not only listing
   * responses.
   */
  def readAppConfig(str: String): AppConfig = {
    decode[AppConfig](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }

  def readRootDir(str: String): RootDir = {
    decode[RootDir](str) match {
      case Right(t) => t
      case Left(e) =>
        throw new RuntimeException(s"exception in decoding $str: ${e.getMessage}", e)
    }
  }
}

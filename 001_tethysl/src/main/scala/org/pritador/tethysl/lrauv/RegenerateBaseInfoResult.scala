package org.pritador.tethysl.lrauv

/**
 * This is the intended deliverable from *BaseInfoFetcher.regenerateBaseInfo()
 *
 */

/**
 * An abstraction that returns details of what results from regenerating base info (variable info, xsd's, etc.)
 */
sealed trait RegenerateBaseInfoResult

/**
 * Returned from regenerateBaseInfo(), has details with how it turned out
 *
 * @param parseHeadersResult
 * @param parseXsdsResult
 * @param gitDetails Details from updating the .cfg and .xsd files.
 *                   For each file, details are:
 *                   --> 'git pull origin master' output (under subdirectory)
 */
case class RegenerateBaseInfoResultOk(parseHeadersResult: ParseHeadersResult,
                                      parseXsdsResult: ParseXsdsResult,
                                      gitDetails: Map[String, String]
                                     ) extends RegenerateBaseInfoResult

/**
 * Returned from regenerateBaseInfo(), something went wrong
 *
 * @param reason
 */
case class RegenerateBaseInfoResultError(reason: String) extends RegenerateBaseInfoResult

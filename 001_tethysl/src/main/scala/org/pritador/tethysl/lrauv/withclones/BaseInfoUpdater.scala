package org.pritador.tethysl.lrauv.withclones

import java.io.File

import org.pritador.tethysl.lrauv.{ParseXsdsResult, RegenerateBaseInfoResult, RegenerateBaseInfoResultOk}
import org.pritador.tethysl.server.LrauvCfg

import scala.sys.process.Process

/**
 * Updates .cfg and .xsd files that are used to get the base info ("scraped" info.  It's called a
 * scrape because that term represents the fact that the data is fragile:  these data can
 * be changed at any time when LRAUV missions/software are changed
 *
 */
private[withclones] object BaseInfoUpdater {

  /**
   * Updates git clones under application and mission subdirectories (git pull origin master)
   *
   * @param lrauv
   * @return
   */
  def updateAll(lrauv: LrauvCfg): RegenerateBaseInfoResult = {
    val gitPullCommand  = Seq("git", "pull", "origin", "master")
    val gitPullString: String = gitPullCommand.mkString(" ")
    // run git pull under the given directory
    def gitPull(cloneDir: String): String = {
      val dir = new File(cloneDir)
      println(s"RUNNING $gitPullCommand under $dir")
      // `!!` throws when git exits non-zero, so a failed pull leaves updateAll as an exception
      // rather than a RegenerateBaseInfoResultError.
      val output = Process(command = gitPullCommand, cwd = dir).!!

      println(s"OUTPUT:\n$output")

      output.trim()
    }
    // Both pulls run before parsing so the headers and xsds below are read from the updated
    // clones.
    val lrauvApplicationGitPullOutput = {
      gitPull(lrauv.clones.application)
    }
    val lrauvMissionGitPullOutput = {
      gitPull(lrauv.clones.mission)
    }

    // update .cfg file info listings (from elementUri)
    val parseHeadersResult = new ElementUriInfo(lrauv).parseHeaders()

    // update tethys xsd info
    val parseXsdsResult: ParseXsdsResult = new XsdExtractor(lrauv).parseXsds()


    // Keys include the clone directory; if application and mission are the same path, the keys
    // collide and only the mission output is kept.
    val res = RegenerateBaseInfoResultOk(parseHeadersResult, parseXsdsResult,
      Map(s"$gitPullString (under ${lrauv.clones.application})" -> lrauvApplicationGitPullOutput,
        s"$gitPullString (under ${lrauv.clones.mission})" -> lrauvMissionGitPullOutput
      )
    )

    println("updateAll res=")
    pprint.pprintln(res)

    res
  }

}

/*
 * A command-line entry point that copies resources from the directory named by the first argument
 * into BaseResourcesInternal's directory, then logs each source and its target. BaseInfo adds its
 * captures to the shared srcTargets buffer first. Each module is then written as
 * json/module<Name>.json, read locally or, failing that, parsed from an external XSD URL. The
 * module names file is written last so a jar can recover them.
 */
package org.pritador.tethysl.core

import org.pritador.tethysl.core.info.TethysDefs
import org.pritador.tethysl.core.info.BaseInfo
import org.pritador.tethysl.core.info.lrauv.module.{ModuleJsonParser, ModuleObject, ModuleXsdParser}
import java.io.File
import java.net.URL
import scala.collection.mutable.ArrayBuffer

object CaptureLrauvResources {

  def main(args: Array[String]): Unit = {
    // args.head throws on an empty argument list, so a directory argument is required.
    val lrauvDir = args.head

    cutil.setLogger("info")
    doCapture(lrauvDir)
  }

  private def doCapture(lrauvDir: String): Unit = {

    val srcTargets = ArrayBuffer[(String, String)]()

    BaseInfo.captureLrauvResources(lrauvDir, srcTargets)

    // Captures module JSON files, falling back to the external XSDs when a module is not found locally.
    class ForTethysDefs {

      def captureLrauvResources(): Unit = {
        val moduleNames = TethysDefs.getModuleNames(lrauvDir)
        moduleNames.foreach { moduleName =>
          val (objs, source) = getModuleObjects(moduleName)
          val target = s"${BaseResourcesInternal.lrauvDir}/json/module$moduleName.json"
          val jsonStr = ModuleJsonParser.getJsonString(objs)
          cutil.stringToFile(jsonStr, new File(target))
          srcTargets += ((source, target))
        }

        // Module names need be saved in order to retrieve them from a jar file.
        {
          // Every name ends with a newline, e.g. List(A, B) gives "A\nB\n"; an empty list gives
          // just "\n".
          val moduleNamesStr = moduleNames.mkString("", "\n", "\n")
          val source = "(from the above module parsing)"
          val target = s"${BaseResourcesInternal.lrauvDir}/json/moduleNames.txt"
          cutil.stringToFile(moduleNamesStr, new File(target))
          srcTargets += ((source, target))
        }
      }

      def getModuleObjects(moduleName: String): (List[ModuleObject], String) = {
        // The external URL is built and parsed only when the local lookup yields nothing.
        TethysDefs.getModuleObjects(lrauvDir, moduleName) getOrElse {
          val externalXsdBase    = "https://schemas.example/xml"
          val externalSourceXsd  = s"$externalXsdBase/$moduleName.xsd"
          val url                = new URL(externalSourceXsd)
          val objs: List[ModuleObject] = ModuleXsdParser.parseModule(moduleName, url)
          (objs, externalSourceXsd)
        }
      }

    }

    new ForTethysDefs().captureLrauvResources()

    if (srcTargets.nonEmpty) {
      // The nonEmpty guard keeps max from throwing on an empty buffer; padding to the longest
      // source lines up the arrows.
      val maxWidth = srcTargets.map(_._1.length).max
      srcTargets.foreach { case (source, target) =>
        scribe.info(s"${source.padTo(maxWidth, ' ')} => $target")
      }
    }
  }

}

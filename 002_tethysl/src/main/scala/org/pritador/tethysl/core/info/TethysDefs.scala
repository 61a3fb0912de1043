package org.pritador.tethysl.core.info

import org.pritador.tethysl.core.{BaseResources, BaseResourcesDir, BaseResourcesJar, cutil}
import org.pritador.tethysl.core.dsl.{QID, ResolvedBehavior, SymbolAndUnitInfo, TethysDef}
import org.pritador.tethysl.core.info.lrauv.module.{ModuleJsonParser, ModuleObject, ModuleXsdParser}
import org.pritador.tethysl.core.parsing.units.UnknownUnitInfo

import java.io.File

/**
 * The module definitions: one TethysDef per top-level object of each module XSD
 * (`Xml/<Module>.xsd`), its units taken from the ElementURI of the same name.
 */
object TethysDefs:
    /** Directory of the module XSDs in the LRAUV directory. */
    private val xsdDir = "Xml"

    /** XSDs there that are no module: the mission schema and the units. */
    private val notModules = Set("Tethys", "Units")

    def getModuleNames(lrauvDir: String): Seq[String] =
        Option(new File(lrauvDir, xsdDir).list()).toList.flatten
            .collect { case s"$name.xsd" if !notModules(name) => name }
            .sorted

    /** The objects of the module's local XSD and its path, if there is one */
    def getModuleObjects(lrauvDir: String, moduleName: String): Option[(List[ModuleObject], String)] =
        val file = new File(lrauvDir, s"$xsdDir/$moduleName.xsd")
        Option.when(file.isFile)((ModuleXsdParser.parseModule(moduleName, file.toURI.toURL), file.getPath))

end TethysDefs

class TethysDefs(baseResources: BaseResources):

    /** None means not loaded yet. */
    private var moduleObjectsOpt: Option[Map[String, List[ModuleObject]]] = None
    private var tethysDefs: Seq[TethysDef] = Seq.empty
    private var behaviors: Map[String, Seq[SymbolAndUnitInfo]] = Map.empty

    private def loadTethysDefsIfNotAlready(): Unit =
        if moduleObjectsOpt.isEmpty then loadTethysDefs()

    def loadTethysDefs(): Unit =
        scribe.debug("loading tethysDefs")
        val objects = baseResources match
            case dirRes: BaseResourcesDir =>
                TethysDefs.getModuleNames(dirRes.lrauvDir)
                    .map(m => m -> TethysDefs.getModuleObjects(dirRes.lrauvDir, m).map(_._1).getOrElse(List.empty)).toMap
            case BaseResourcesJar =>
                BaseResourcesJar.getModuleNames.map { m =>
                    val resourceName = s"json/module$m.json"
                    m -> baseResources.loadResource(resourceName).flatMap(ModuleJsonParser.parseModuleObjects).getOrElse {
                        cutil.cliError(s"cannot parse $resourceName")
                        List.empty
                    }
                }.toMap

        val baseInfo = BaseInfo.instance
        // An object's units are those of the ElementURI with its name, e.g. Waypoint.latitude
        val withUnits =
            for
                (module, objs) <- objects.toSeq.sortBy(_._1)
                obj <- objs
            yield
                val qid = QID(module, obj.name)
                val unit = baseInfo.elementUriMan.getElementURI(qid)
                    .flatMap(eu => baseInfo.unitMan.resolveUnitsName(eu.unitId.toLowerCase))
                (TethysDef(qid, unit.map(_.name), unit.flatMap(_.baseUnit), obj.isBehaviorType), unit)
        tethysDefs = withUnits.map(_._1)
        // A behavior's settings and outputs are the objects named `<Behavior>.<name>` in its module.
        behaviors = tethysDefs.filter(_.isBehaviorType).map { b =>
            b.qid.toString -> withUnits.collect {
                case (td, unit) if td.qid.prefix == b.qid.prefix && td.qid.id.startsWith(b.qid.id + ".") =>
                    SymbolAndUnitInfo(td.qid.toString, unit.getOrElse(UnknownUnitInfo))
            }
        }.toMap
        moduleObjectsOpt = Some(objects)
        scribe.debug(s"loaded ${tethysDefs.size} tethysDefs")

    /** module name -> its objects */
    def moduleObjects: Map[String, List[ModuleObject]] =
        loadTethysDefsIfNotAlready()
        moduleObjectsOpt.get

    def getAllTethysDefs: Seq[TethysDef] =
        loadTethysDefsIfNotAlready()
        tethysDefs

    def getTethysDef(qid: QID): Option[TethysDef] = getAllTethysDefs.find(_.qid == qid)

    /** behavior id (e.g. `Guidance:Waypoint`) -> its settings and outputs */
    def getBehaviors: Map[String, Seq[SymbolAndUnitInfo]] =
        loadTethysDefsIfNotAlready()
        behaviors

    def getBehaviorIds: Seq[String] = getAllTethysDefs.filter(_.isBehaviorType).map(_.qid.toString)

    def getResolvedBehavior(behaviorId: String): Option[ResolvedBehavior] =
        getBehaviors.get(behaviorId).map(ResolvedBehavior(behaviorId, _))

end TethysDefs

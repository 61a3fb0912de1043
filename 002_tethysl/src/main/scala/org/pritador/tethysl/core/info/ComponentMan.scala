package org.pritador.tethysl.core.info

import org.pritador.tethysl.core.dsl.QID
import org.pritador.tethysl.core.info.lrauv.ElementURI

/** A behavior or sensor with the ElementURIs of its namespace. */
case class ComponentDef(cid: CID, elementURIs: Seq[ElementURI])

object ComponentMan:
    /** Null until a ComponentMan is constructed; the most recent construction wins. */
    var instance: ComponentMan = _

/**
 * Behavior and sensor definitions, taken from the module objects (behaviors have a type ending
 * in `BehaviorType`, sensors one ending in `SensorType`) and the ElementURIs of their namespaces.
 */
class ComponentMan(baseInfo: BaseInfo):

    // Save global instance
    ComponentMan.instance = this

    def getElementURI(qid: QID): Option[ElementURI] = baseInfo.elementUriMan.getElementURI(qid)

    def getBehaviorDefIds: Seq[CID] = cidsOfType("BehaviorType")

    def getBehaviorDef(cid: CID): Option[ComponentDef] = componentDef(getBehaviorDefIds, cid)

    def getSensorDefIds: Seq[CID] = cidsOfType("SensorType")

    def getSensorDef(cid: CID): Option[ComponentDef] = componentDef(getSensorDefIds, cid)

    private def cidsOfType(typeSuffix: String): Seq[CID] =
        for
            (module, objs) <- baseInfo.tethysDefs.moduleObjects.toSeq.sortBy(_._1)
            obj <- objs if obj.typeName.endsWith(typeSuffix)
        yield CID(module, obj.name)

    private def componentDef(cids: Seq[CID], cid: CID): Option[ComponentDef] =
        Option.when(cids.contains(cid))(ComponentDef(cid, baseInfo.elementUriMan.getElementURIs(cid.module, cid.name)))

end ComponentMan

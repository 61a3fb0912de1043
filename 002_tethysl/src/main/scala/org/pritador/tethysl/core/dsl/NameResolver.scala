package org.pritador.tethysl.core.dsl

import org.pritador.tethysl.core.Missions
import org.pritador.tethysl.core.info.BaseInfo
import org.pritador.tethysl.core.parsing.ast.{AggregateMacro, AggregateType, ArrayDeclType, Behavior, DefineArgType, IdExpression, NamespaceElem}
import org.pritador.tethysl.core.parsing.units.{UnitInfo, UnknownUnitInfo}

import scala.collection.mutable

/**
 * What a name did not resolve to: the name and the names that would have resolved.
 */
case class NotResolved(id: String, expectedList: Seq[String])

/**
 * A behavior setting or output: its full id (e.g. `Guidance:Waypoint.speed`) and units.
 */
case class SettingMatch(resolvedId: Option[String], unitInfo: UnitInfo)

/**
 * A prefixed name: an argument of an inserted file (isArg), or a universal or module element.
 */
case class PrefixedMatch(se: SymbolEntry, isArg: Boolean)

/**
 * The symbol table of one file while it is validated: the arguments and outputs of the nested
 * missions, aggregates and behaviors (a stack of namespaces), the aggregates and inserts met so
 * far, and the base info for behaviors, settings, universals and units.
 */
class NameResolver(val baseInfo: BaseInfo) {

  private class Namespace(val elem: NamespaceElem) {
    val args: mutable.LinkedHashMap[String, SymbolEntry] = mutable.LinkedHashMap.empty
  }

  /** Innermost namespace first. */
  private var namespaces: List[Namespace] = Nil
  /** Id of the file's top-level element. */
  private var rootId: String = ""
  /** Every argument and output of the file, by id. */
  private var settings: Map[String, SymbolEntry] = Map.empty
  private var usedSettings: Map[String, UnitInfo] = Map.empty
  private var aggregates: Map[String, AggregateType] = Map.empty
  private var inserts: Map[String, AstValidationInfo] = Map.empty

  /** The macro whose body is being validated, if any. */
  var macroInfo: Option[AggregateMacro] = None

  def enterNamespace(elem: NamespaceElem): Unit = {
    if (namespaces.isEmpty && rootId.isEmpty) rootId = elem.id
    elem match {
      case a: AggregateType if a.id.nonEmpty => aggregates += a.id -> a
      case _ =>
    }
    namespaces = new Namespace(elem) :: namespaces
  }

  def exitNamespace(): Unit = namespaces = namespaces.tail

  def currentNamespaceElem: NamespaceElem = namespaces.head.elem

  def resolveId(id: String): Either[NotResolved, SymbolEntry] =
    namespaces.iterator.flatMap(_.args.get(id)).nextOption()
      .toRight(NotResolved(id, namespaces.flatMap(_.args.keys).distinct.sorted))

  /** An argument of the namespace whose element has the prefix as id. */
  def resolveQid(qid: QID): Either[NotResolved, SymbolEntry] =
    namespaces.find(_.elem.id == qid.prefix).flatMap(_.args.get(qid.id))
      .toRight(NotResolved(qid.toString, Seq.empty))

  /**
   * Registers an argument or output in the current namespace; its definition becomes the smart
   * shown for its uses.
   */
  def addDefineArg(id: String, units: UnitInfo, isOutput: Boolean, arrayOption: Option[ArrayDeclType],
                   definition: Option[(DefineArgType, TethysLSource)]): Unit = {
    val smartDefinition = definition.map { (arg, source) =>
      val smart = SmartDefineArg(arg, isOutput)
      smart.setTethysLSource(source)
      smart
    }
    val se = SymbolEntry(QID(currentNamespaceElem.id, id), units, arrayOption, isOutput, smartDefinition)
    definition.foreach(_._1.symbolEntryOpt = Some(se))
    namespaces.head.args(id) = se
    settings += id -> se
  }

  def getAllSettings: Map[String, SymbolEntry] = settings

  def addUsedSetting(id: String, units: UnitInfo): Unit = usedSettings += id -> units

  def resolveBehavior(behaviorId: String): Either[NotResolved, ResolvedBehavior] =
    baseInfo.tethysDefs.getResolvedBehavior(behaviorId)
      .toRight(NotResolved(behaviorId, baseInfo.tethysDefs.getBehaviorIds.sorted))

  /**
   * A setting or output of the behavior: by its full id, or by its name after the last dot.
   */
  def resolveBehaviorSetting(behaviorDefs: Seq[SymbolAndUnitInfo], idExpr: IdExpression): Either[NotResolved, SettingMatch] = {
    def simple(symbol: String) = symbol.substring(symbol.lastIndexOf('.') + 1)
    behaviorDefs.find(d => d.symbol == idExpr.fullId || simple(d.symbol) == idExpr.fullId)
      .map(d => SettingMatch(Some(d.symbol), d.unitInfo))
      .toRight(NotResolved(idExpr.fullId, behaviorDefs.map(d => simple(d.symbol))))
  }

  /** A setting or output of the innermost enclosing behavior. */
  def resolveBehaviorSetting(e: IdExpression): Either[NotResolved, SettingMatch] =
    namespaces.map(_.elem).collectFirst { case b: Behavior => b } match {
      case Some(behavior) => resolveBehaviorSetting(behavior.resolvedBehavior.behaviorDefs, e)
      case None           => Left(NotResolved(e.fullId, Seq.empty))
    }

  /**
   * `Universal:<name>` through the universals, `<insert id>:<argument>` through the inserted
   * file's symbols, and `<Module>:<Component>.<element>` through the element URIs.
   */
  def resolvePrefixedId(qid: QID): Either[NotResolved, PrefixedMatch] = {
    def units(unitId: String) = baseInfo.unitMan.resolveUnitsName(unitId.toLowerCase).getOrElse(UnknownUnitInfo)
    val found = qid.prefix match {
      case "Universal" =>
        baseInfo.universalMan.universalObject(qid.id).map(u => PrefixedMatch(SymbolEntry(qid, units(u.unitId)), isArg = false))
      case prefix if inserts.contains(prefix) =>
        inserts(prefix).symbols.settings.get(qid.id).map(se => PrefixedMatch(se.copy(qid = qid), isArg = true))
      case _ =>
        baseInfo.elementUriMan.getElementURI(qid).map(e => PrefixedMatch(SymbolEntry(qid, units(e.unitId)), isArg = false))
    }
    found.toRight {
      val candidates = qid.prefix match {
        case "Universal" => baseInfo.universalMan.universalNames
        case prefix if inserts.contains(prefix) => inserts(prefix).symbols.settings.keys.toSeq
        case prefix =>
          baseInfo.elementUriMan.allNamespaces.getOrElse(s"${prefix.toLowerCase}Module/", Map.empty)
            .toSeq.flatMap((component, elementUris) => elementUris.map(e => s"$component.${e.name}"))
      }
      NotResolved(qid.toString, candidates.map(c => s"${qid.prefix}:$c").sorted)
    }
  }

  /** Units by name or abbreviation; else all unit names and abbreviations. */
  def validateUnits(units: String): Either[Seq[String], UnitInfo] =
    baseInfo.unitMan.resolveUnitsName(units).toRight(baseInfo.unitMan.getAllUnitIds.sorted)

  def addInsert(file: String, idForInsert: String, subInfo: AstValidationInfo): Unit =
    inserts += idForInsert -> subInfo

  def getAllInserts: Map[String, AstValidationInfo] = inserts

  def getAllAggregates: Map[String, AggregateType] = aggregates

  /** A call refers to an inserted mission or an aggregate by its id. */
  def okCalledRefId(id: String): Boolean = inserts.contains(id) || aggregates.contains(id)

  /** The text of a mission script, by its name relative to the missions directory. */
  def resolveMissionScript(file: String): Either[NotResolved, String] =
    Missions.instance.resolveMissionSource(file).toRight(NotResolved(file, Seq.empty))

  def astValidationInfo(): AstValidationInfo = AstValidationInfo(rootId, Symbols(settings))

}

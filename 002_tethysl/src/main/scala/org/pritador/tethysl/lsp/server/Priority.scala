/*
 * Picks one completion Priority from a sequence of expected-token strings by trying a fixed,
 * ordered list of private matchers. Each matcher pairs a test (cond) with a constructor (build).
 * The first matcher in list order that accepts any element decides the result. That element's
 * Priority is returned along with the sequence minus every element the same matcher accepts. The
 * prefix-based cases copy the text after their prefix into the Priority as an id. When no matcher
 * accepts anything, Priority.None comes back with the input unchanged.
 */
package org.pritador.tethysl.lsp.server

sealed trait Priority

object Priority:

    case object Severity extends Priority
    case object Service extends Priority
    case object ServiceName extends Priority
    case object Strategy extends Priority
    case object StrategyName extends Priority
    case object BehaviorId extends Priority
    /**
     * Holds the suffix of a "<:settingIdentifier:" element, e.g. "b1" from
     * "<:settingIdentifier:b1".
     */
    case class SettingIdentifier(behaviorId: String) extends Priority
    case class OutputArgRhs(behaviorId: String) extends Priority
    case object Filename4insert extends Priority
    case class LhsInInsert(insertId: String) extends Priority
    case object Unit extends Priority
    /**
     * Result of get when no builder matches; unrelated to Option's None.
     */
    case object None extends Priority

/**
 * get only calls build on an element for which cond returned true, so build may assume its prefix
 * is present.
 */
sealed trait PriorityBuilder:
    def cond(element: String): Boolean
    def build(element: String): Priority

object PriorityBuilder:

    /**
     * List order is the precedence: for Seq("<:unit", "<:severity"), Severity is tried first and
     * wins even though "<:unit" comes earlier in the input.
     */
    private val builders: List[PriorityBuilder] = List(Severity, Service, ServiceName, 
                    Strategy, StrategyName, BehaviorId, SettingIdentifier, 
                    OutputArgRhs, Filename4insert, LhsInInsert, Unit)
    
    /**
     * Example: Seq("strategy", "<:lhsInInsert:i1", "x") gives (Priority.Strategy,
     * Seq("<:lhsInInsert:i1", "x")), because Strategy is checked before LhsInInsert.
     */
    def get(expected: Seq[String]): (Priority, Seq[String]) = 

        // the first builder (in list order) matching any element decides the priority
        def rec(remaining: List[PriorityBuilder]): (Priority, Seq[String]) = 
            remaining match
            case Nil => (Priority.None, expected) // this returns priority None, it's not returning nothing
            case b::r => 
                // Only the first accepted element in input order is built, so with two
                // "<:outputArgRhs:" entries only the first one's id is kept.
                val p = expected.collectFirst {
                    case element if b.cond(element) => b.build(element)
                }
                p match 
                case None => rec(r)
                // Removes all elements accepted by this builder, not just the one that was built.
                case Some(p) => (p, expected.filterNot(b.cond))

        rec(builders)
    
    private case object Severity extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:severity"
        def build(element: String): Priority = Priority.Severity

    private case object Service extends PriorityBuilder:
        def cond(element: String): Boolean = 
            // Both the marked and the plain spelling count as a service.
            element == "<:service" || element == "service"
        def build(element: String): Priority = Priority.Service

    private case object ServiceName extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:serviceName"
        def build(element: String): Priority = Priority.ServiceName

    private case object Strategy extends PriorityBuilder:
        def cond(element: String): Boolean = element == "strategy"
        def build(element: String): Priority = Priority.Strategy

    private case object StrategyName extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:strategyName"
        def build(element: String): Priority = Priority.StrategyName

    private case object BehaviorId extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:behaviorId"
        def build(element: String): Priority = Priority.BehaviorId

    private case object SettingIdentifier extends PriorityBuilder:
        def cond(element: String): Boolean = 
            element.startsWith("<:settingIdentifier:")
        def build(element: String): Priority = 
            val behaviorId = element.substring("<:settingIdentifier:".length)
            Priority.SettingIdentifier(behaviorId)

    private case object OutputArgRhs extends PriorityBuilder:
        def cond(element: String): Boolean = 
            element.startsWith("<:outputArgRhs:")
        def build(element: String): Priority = 
            // Keeps everything after the prefix, e.g. "<:outputArgRhs:b2" yields id "b2".
            val behaviorId = element.substring("<:outputArgRhs:".length)
            Priority.OutputArgRhs(behaviorId)

    private case object Filename4insert extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:filename4insert"
        def build(element: String): Priority = Priority.Filename4insert

    private case object LhsInInsert extends PriorityBuilder:
        def cond(element: String): Boolean = 
            element.startsWith("<:lhsInInsert:")
        def build(element: String): Priority = 
            // Keeps everything after the prefix, e.g. "<:lhsInInsert:i1" yields insert id "i1".
            val insertId = element.substring("<:lhsInInsert:".length)
            Priority.LhsInInsert(insertId)

    private case object Unit extends PriorityBuilder:
        def cond(element: String): Boolean = element == "<:unit"
        def build(element: String): Priority = Priority.Unit

package org.pritador.tethysl.core.xml.simple

import org.pritador.tethysl.core.TethysLCore
import org.pritador.tethysl.core.cutil
import org.pritador.tethysl.core.cutil.trimEnds
import org.pritador.tethysl.core.dsl.TethysDef
import org.pritador.tethysl.core.xml.validateXml

import java.io.File
import scala.io.Source
import scala.xml._
import scala.xml.parsing.ConstructingParser

/**
 * Translates mission XML into TethysL.
 */
class Xml2TethysL(tethysl: TethysLCore) {

  // load needed data from tethys
  private val tethysDefs: Seq[TethysDef] =
      // This list is loaded once, when the translator is created, and every later translation
      // shares it.
      tethysl.tethysDefs.getAllTethysDefs.sortBy { td => s"${td.qid.prefix} ${td.qid.id}" }
  /**
   * Behaviors are matched by prefix and id together, while non-behaviors are matched by prefix
   * alone.
   */
  private val (behaviors, nonBehaviors) = tethysDefs.partition(_.isBehaviorType)
  private val nonBehaviorPrefixes: Set[String] = nonBehaviors.map(_.qid.prefix).toSet

  /**
   * A label containing a period is never treated as a behavior, so it falls through to the prefix
   * check or the label match.
   */
  def isBehavior(prefix: String, label: String): Boolean =
    // a period in a label means we're running out of namespaces - consider it an expression (published label)
    !label.contains(".") &&
    behaviors.exists { b => b.qid.prefix == prefix && b.qid.id == label }

  /**
   * Only the prefix is checked, so any label under a non-behavior prefix is rendered as
   * "prefix:label".
   */
  def isTethysDef(prefix: String): Boolean = nonBehaviorPrefixes contains prefix

  /**
    * Translates the XML contained in the file to TethysL.
    * @param xmlFile XML file in mission XML format.
    * @return Either the error message from validation or the TethysL translation.
    */
  def apply (xmlFile: File): Either[String, String] = {
    // Parsing happens only after validation returned no error, so the file is read twice.
    validateXml.validateFile(xmlFile) match {
      case None =>
        val source = Source.fromFile(xmlFile)
        try Right(apply(source)) finally source.close()
      case Some(errorMsg) => Left(errorMsg)
    }
  }

  /**
    * Translates the XML contained in the string to TethysL.
    * @param xml XML String in mission XML format.
    * @return Either the error message from validation or the TethysL translation.
    */
  def apply (xml: String): Either[String, String] = {
    validateXml.validateString(xml) match {
      case None => Right(apply(Source.fromString(xml)))
      case Some(errorMsg) => Left(errorMsg)
    }
  }

  /**
   * This overload does no validation and parses the source as given.
   */
  def apply (source: Source): String = {
    // preserveWS keeps whitespace text nodes, so free text keeps its layout. The same whitespace
    // also shows up as #PCDATA children, which is why many branches drop items that render blank.
    val cpa = ConstructingParser.fromSource(source, preserveWS = true)
    val doc: Document = cpa.document()
    val node: Node = doc.docElem
    translate(node)
  }

  def translate (node: Node): String = {
    val item = build(node)
    trimEnds(item.tethyslString())
  }

  val items = new items(this)
  import items._
  def build (node: Node): Item = {
    // Only the comments before the first non-comment child belong to this item. With whitespace
    // preserved, a leading whitespace text node ends the span at once. Later comments stay in
    // rest, become sub-items, and are rendered by the "#REM" case or by MissionItem.
    val (comments, rest) = node.child.span(_.label == "#REM")
    val item = createItem(comments, node)
    // Sub-items are built depth-first and added in document order.
    rest.foreach { sub => item.addSubItem(build(sub)) }
    item
  }

  /**
   * Only the label decides the class, and the prefix is ignored here.
   */
  def createItem (comments: Seq[Node], node: Node): Item =
    node.label match {
      case "Mission" | "Aggregate" => new MissionItem(comments, node)
      case "Description" => new DescriptionItem(comments, node)
      case "DefineArg" | "DefineOutput" => new DefineArgItem(comments, node)
      case _ => new Item(comments, node)
    }

}

/**
 * "items." classes help in the translation of mission XML into TethysL.
 */
class items(toTethysL: Xml2TethysL) {

  /**
   * For indented, "a\nb " becomes "a\n  b". Splitting with limit MAX_VALUE keeps trailing empty
   * lines, so "x\n" stays "x\n".
   */
  implicit class RichString (s: String) {
    /**
     * Indents every line after the first by two spaces and trims trailing whitespace from each line.
     * @return Indented string.
     */
    def indented: String = s.replaceAll("\n", "\n  ").split("\n", Integer.MAX_VALUE).map(trimEnd).mkString("\n")
    /**
     * Indents the string by two spaces, including the first line.  I.e., pre-indents.
     * @return Indented and pre-indented string, or empty string (no pre-indentation when empty string).
     */
    def preIndent: String = {
      val i = indented
      // Empty input stays empty, so missing sections add no stray indentation.
      if (i.nonEmpty) "  " + i else ""
    }
    /**
     * Lines reach this after splitting, so "$" here is the end of that single line.
     */
    private def trimEnd (s: String): String = s.replaceFirst("\\s*$", "")
  }

  /**
   *
   * @param comments A potentially empty Seq of Nodes representing comments at the top of the Node.
   * @param node The node itself.
   */
  class Item (val comments: Seq[Node], val node: Node) {
    var items: List[Item] = List.empty

    def addSubItem (subItem: Item): Unit = {
      // Appending at the end keeps sub-items in document order.
      items ++= List(subItem)
    }

    val attrMap: Map[String, String] = node.attributes.asAttrMap
    /**
     * The value carries its own leading space so it can be appended directly. Id "my step" gives `
     * id="my_step"`.
     */
    lazy val idStr: String = attrMap.get("Id").map(i => s""" id="${fixId(i)}"""").getOrElse("")
    /**
     * A missing Name attribute puts the placeholder into the output instead of failing.
     */
    lazy val nameStr: String = attrMap.getOrElse("Name", "[no Name!]")

    def itemsStr (items: List[Item]): String =
      items.map(_.tethyslString()).mkString("\n").indented

    def doComment (c: Node): String = {
      // Only comment nodes are accepted. Every caller passes children labelled "#REM".
      if (!c.isInstanceOf[Comment]) throw new RuntimeException()
      val text: String = c.asInstanceOf[Comment].commentText  // e.g., "<!-- text -->"
      if (text.nonEmpty) { // I don't expect this to ever be false... but, maybe it could be?
        if (text.contains("TEST_CODE_START")) {  // TODO use these lines...
          val valgrind = if (text.contains("TEST_WITH_VALGRIND")) " valgrind" else ""
          // todo... place text between "TEST_CODE_START" and "TEST_CODE_END".  Probably need to format it a bit, e.g., with indents different from C-indents.
          var contents = text.replaceAll("TEST_WITH_VALGRIND.*", "")
          // ".*" stops at the line end, so each marker is removed together with only the rest of
          // its own line.
          contents = contents.replaceAll("TEST_CODE_START.*", "")
          contents = contents.replaceAll("TEST_CODE_END.*", "")
          contents = cutil.formatFreeContents(contents)
          s"test_code$valgrind {{{\n$contents\n}}}\n"
        }
        else {
          "# " + cutil.formatFreeContents(text).replaceAll("\n", "\n# ") + "\n"
        }
      } else ""
    }

    /**
     * The trailing newline makes the item's own text start on a fresh line. Items without comments
     * add nothing.
     */
    def doComments: String = {
      val res = comments.map(c => doComment(c)).mkString("\n")
      if (res.nonEmpty) res + "\n" else ""
    }

    /**
     * Returns an expression for the given items where "Units" items are placed at the end, separated by spaces from the previous expression components.
     * @param items Items in an expression.
     * @return String representation of the expression.
     */
    def doExpression (items: List[Item]): String = {
      // partition keeps the relative order, and Units move behind everything else. Children
      // [Units:meter, "10"] give "10 meter".
      val (units, rest0) = items.partition(_.node.prefix == "Units")
      // Whitespace-only text children are dropped so they add no extra spaces. Units items are
      // never dropped here.
      val rest = rest0.filter(_.tethyslString().trim.nonEmpty)
      (rest ++ units).map(_.tethyslString()).mkString(" ").indented
    }

    def isRunInGroupChoice (item: Item): Boolean =
      Set("Parallel", "Progression", "Sequence", "While", "When").contains(item.node.label)

    /**
     * Throwing here makes an accidental string interpolation of an Item fail instead of printing
     * object text. Output must come from tethyslString.
     */
    override def toString(): String = throw new RuntimeException("Item.toString should not be called!")

    /**
     * @param underMission True when this is expected to be a behavior type.
     * @param pcdataAsString True for when we want to force #PCDATA output as a TethysL string.
     * @return TethysL representation of this item.
     */
    def tethyslString (underMission: Boolean = false, pcdataAsString: Boolean = false): String = (new StringBuilder(doComments) append {
      // The prefix is checked before the label. The Units and BehaviorScripts prefixes win over
      // any label, and a known behavior wins over the TethysDef check and the label cases.
      node.prefix match {
        // First, handle top-level cases that are one-offs and not contained in namespaces.
        case "Units" => node.label // Units might have a value, but it doesn't make sense to print out that value.
        case "BehaviorScripts" => "# NOTE: BehaviorScripts NOT HANDLED BY TETHYSL"
        case pfx =>
          // Handle behaviors generically since there are so many.
          if (toTethysL.isBehavior(pfx, node.label)) {
            if (node.label.contains(".")) {  // I don't think we need the period anymore, and it's a known trouble-maker.  Treat it like the expression it is.
              s"${node.prefix}:${node.label}"  // Return "prefix:label" for behaviors
            } else {
              val (desc, rest0) = items.partition(_.node.label == "Description")
              // Run-in-group-choices are direct children of behavior types, but not of description type.
              val (rig, rest) = rest0.partition(isRunInGroupChoice)
              val rigStr = {
                if (rig.nonEmpty)
                  s"run ${rig.head.tethyslString()}"
                else ""
              }
              if (rest.isEmpty) {
                // print single-line behavior (no braces) if there are no body statements, no description and no run group.
                val body = {
                  if (desc.nonEmpty || rig.nonEmpty) {
                    s""" {
                     |  ${desc.headOption.map(_.tethyslString().indented).getOrElse("")}
                     |  $rigStr
                     |}
                 """.stripMargin
                  } else ""
                }
                s"behavior ${node.prefix}:${node.label}$idStr $body"
              } else {
                // print multi-line behavior when there are body statements.
                val body = rest.map(_.tethyslString()).mkString("\n").preIndent
                val block = s" {\n  ${desc.map(_.tethyslString()).mkString("\n").preIndent}\n  $rigStr\n$body\n}\n"
                s"behavior ${node.prefix}:${node.label}$idStr $block" + "\n"
              }
            }
          } else if (toTethysL.isTethysDef(pfx)) {
            s"${node.prefix}:${node.label}"  // Return "prefix:label" as for behaviors
          } else {
            node.label match {
              // Handle all the other mission XML cases - mostly behavior arguments.
              // This is not a complete list of mission XML behavior arguments, but they're all here that were used somewhere in the missions we examined.
              // If an argument is missing, the translation falls to the "case _" at the bottom, and you get something like:
                             // Alongst:Arg x # TODO! probably incorrect in the XML itself?
                             // Elapsedst:Value Units:seconds # TODO! probably incorrect in the XML itself?
              // I hope this is sufficient to get people on track if they bump into one of the missing BA commands.

              // binary operations
              case op if binOps.contains(op) =>
                // This lookup cannot fail because the case guard already checked membership. The
                // operator is written before its operands.
                val tethyslOp = binOps(op)
                if (items.length > 1) {
                  val expr = doExpression(items)
                  s"$tethyslOp $expr"
                } else {
                  val expr = doExpression(items)
                  s"$tethyslOp $expr"
                }

              // keywords
              case "Arg" => nameStr
              case "Call" =>
                val refId = attrMap.get("RefId").map(i => s""" refId="${fixId(i)}"""").getOrElse("")
                s"call$idStr$refId"
              case "Called" => "called"
              case "When" =>
                val expr = doExpression(items)
                (if (underMission) "run " else "") + s"when ( $expr )"
              case "OutputArg" =>
                val expr = doExpression(items)
                s"outputArg $nameStr = $expr"
              case "Break" =>
                val expr = doExpression(items)
                s"break if ( $expr )"
              case "IsNaN" =>
                val expr = doExpression(items)
                s"isNaN ( $expr )"
              case "Not" =>
                val expr = doExpression(items)
                s"not ( $expr )"
              case "Elapsed" =>
                val expr = doExpression(items)
                // With no non-blank children this renders the bare keyword "elapsed_".
                if (expr.trim.nonEmpty) s"elapsed ( $expr )"
                else "elapsed_"
              case "Abs" =>
                val expr = doExpression(items)
                s"abs ( $expr )"
              // A missing Uri attribute throws NoSuchElementException. The same holds for Duration
              // in Timeout and Filename in Insert.
              case "CustomUri" => "customUri \"" + attrMap("Uri") + "\""
              case "String" =>
                // Strings are just a bunch of items, right?  They're joined with spaces.
                items.map(_.tethyslString(underMission, true)).mkString(" ")
              case "While" =>
                val expr = doExpression(items)
                (if (underMission) "run " else "") + s"while ( $expr\n)"
              case "Period" =>
                val expr = doExpression(items)
                s"period ( $expr )"
              case "Syslog" =>
                // "Important" becomes " important". The leading spaces let absent attributes
                // simply vanish.
                val severity = attrMap.get("Severity").map(s => " " + s.toLowerCase).getOrElse("")
                val service = attrMap.get("Service").map(serviceName => s" service=$serviceName").getOrElse("")
                // No separator goes before the first fragment, and " + " goes before every later
                // one. Text "depth " followed by an empty element rendering x gives "depth " + x.
                // The final trim removes the leading space.
                var plus = " "
                // A child whose node holds any text, including nested element text, becomes a
                // quoted literal of that raw, untrimmed text; whitespace-only text is skipped. Only
                // text-free children use their TethysL form. Units children attach as "~label"
                // with no separator.
                val fragments = items.map { item =>
                  if (item.node.prefix == "Units")
                    "~" + item.node.label
                  else {
                    val itemStr = item.tethyslString(pcdataAsString=true).trim
                    val text = item.node.text
                    scribe.debug(s"syslog text=[$text] itemStr=[$itemStr]")
                    if (text.trim.nonEmpty) {  // just workin' it
                      // The trimmed replacement strings are backslash-quote, backslash-n and
                      // backslash-t, so quotes, newlines and tabs come out escaped inside the
                      // literal.
                      val escaped = text.replaceAll("\"", """  \\"  """.trim).replaceAll("\n", """  \\n  """.trim).replaceAll("\t", """  \\t  """.trim)
                      val r = s"""$plus"$escaped""""
                      plus = " + "
                      r
                    } else if (text.isEmpty && itemStr.nonEmpty) {
                      val r = s"$plus$itemStr"
                      plus = " + "
                      r
                    } else ""
                  }
                }.mkString.trim

                s"syslog$severity$service $fragments"

              // TODO next... too many new lines either in below statement or at end of thingie
              case "ReadDatum" =>
                val repeatStr = attrMap.get("Repeat").map(i => s" repeat=$i").getOrElse("")
                s"""readDatum$idStr$repeatStr {
                 |  ${itemsStr(items)}
                 |}
               """.stripMargin
              case "ReadData" =>
                val strategy = attrMap.get("Strategy").map(i => s"""strategy="$i"""").getOrElse("")
                s"""readData$idStr $strategy {
                 |  ${itemsStr(items)}
                 |}""".stripMargin
              case "SendData" =>
                val service = attrMap.get("Service").map(i => s"service=$i").getOrElse("")
                val destination = attrMap.get("Destination").map(i => s"""destination="$i"""").getOrElse("")

                // Non-empty pieces are separated by ",\n", while a Units child is glued to the
                // previous piece. Children [a, Units:m, b] give "a~m,\nb".
                var comma = ""
                val fragments = items.map { item =>
                  if (item.node.prefix == "Units")
                    "~" + item.node.label
                  else {
                    val piece = item.tethyslString().trim
                    if (piece.nonEmpty) {
                      val r = s"""$comma$piece"""
                      comma = ",\n"
                      r
                    } else ""
                  }
                }.mkString.indented

                s"""sendData $service $destination (
                 |  $fragments
                 |)
                """.stripMargin
              case "True" => "true"
              case "False" => "false"
              case "Assign" =>
                val (desc, seq0) = items.partition(_.node.label == "Description")
                val descNote = {
                  if (desc.nonEmpty) {
                    val d = desc.head.tethyslString()
                    // The description is kept as "# " comment lines above the statement.
                    s"# NOTE: assign's description not currently handled by TethysL. Added here as a comment.\n# ${d.replaceAll("\n", "\n# ")}\n"
                  }
                  else ""
                }
                // After blank items are dropped, the optional run group and the next item make up
                // the left side and the rest is the value. With no value the statement becomes
                // "touch". No non-blank item after the run group makes head throw.
                val seq = seq0.filter(_.tethyslString().trim.nonEmpty)
                val (rig, lhs) = seq.span(isRunInGroupChoice)
                val expr = doExpression(lhs.tail)
                val (kw, rhs) = if (expr.trim.nonEmpty) ("assign", s" = $expr") else ("touch", "")
                val body = s"${rig.map(_.tethyslString() + " ").mkString}${lhs.head.tethyslString()}$rhs"
                s"$descNote$kw$idStr $body"
              case "Setting" =>  // See conops_missions/behaviors/s4_yoyo/pop/single_pop_traj.xml
                                 // Seems like we ought to be able to use the same code for Setting and Assign
                                 // Here's the Setting definition:
                                 // <xs:element name="Setting">
                                 // <xs:complexType>
                                 // <xs:sequence>
                                 //    <xs:group ref="DeviceSpecifierGroup" minOccurs="0" />
                                 //    <xs:element ref="LHSFieldSpecifier" />
                                 //    <xs:group ref="ExpressionGroup" />
                                 // </xs:sequence>
                                 // <xs:attributeGroup ref="IdAttrGroup" />
                                 // </xs:complexType>
                                 // </xs:element>
                                 // ...which seems to do the same thing ExpressionGroup.
                                 // Here's Assign:
                                 // <xs:element name="Assign">
                                 // <xs:complexType>
                                 // <xs:sequence>
                                 //    <xs:element ref="Description" minOccurs="0" maxOccurs="1" />
                                 //    <xs:group ref="DeviceSpecifierGroup" minOccurs="0" maxOccurs="1" />
                                 //    <xs:element ref="LHSFieldSpecifier" />
                                 //    <xs:group ref="ExpressionGroup" minOccurs="0" maxOccurs="1" />
                                 // </xs:sequence>
                                 // <xs:attributeGroup ref="IdAttrGroup" />
                                 // <xs:attribute name="uri" type="xs:anyURI" use="optional" />
                                 // </xs:complexType>
                                 // </xs:element>
                var head = items.head.tethyslString(underMission).trim
                // If the first item renders blank, the second one becomes the target and the
                // expression starts at the third. Only one leading blank item is skipped this way.
                val expr = {
                  if (head.nonEmpty)
                    doExpression(items.tail)
                  else {
                    head = items.tail.head.tethyslString(underMission).trim
                    doExpression(items.tail.tail)
                  }
                }
                s"set $head = $expr"

              case "RedefineArg" =>
                val expr = doExpression(items)
                s"redefineArg $nameStr = $expr"
              case "Preemptive" =>
                val expr = doExpression(items)
                s"preemptive ( $expr )"
              case "Sequence" =>
                val repeat = attrMap.get("Repeat").map(i => s"repeat=$i").getOrElse("")
                (if (underMission) "run " else "") + s"in sequence $repeat"
              case "Parallel" | "Progression" =>
                (if (underMission) "run " else "") + s"in ${node.label.toLowerCase}"

                // from BehaviorArgs
              case "Value" =>   // Is "Value" [sic] ever a top-level keyword in a behavior?  Whatever.. here it is:
                doExpression(items)
              case "Interval" =>
                val expr = doExpression(items)
                s"interval ($expr)"

              case "Timeout" =>
                val duration = attrMap("Duration")
                val body = items.map(_.tethyslString(underMission)).mkString("\n")

                val bodyString =
                  if (body.nonEmpty) {
                    s""" {
                   |  ${body.indented}
                   |}
                   |""".stripMargin
                  }
                  else ""

                s"timeout duration=$duration$bodyString"

              case "Insert" =>
                // the file name is given without its ".xml" extension
                val filename = attrMap("Filename").replaceFirst("\\.xml$", "")
                val body = items.map(_.tethyslString()).mkString("\n").indented
                // The braces appear only when at least one child renders non-blank.
                val block = if (body.trim.nonEmpty) " {\n" + body + "\n}\n" else ""
                s"""insert "$filename"$idStr$block""" + "\n"

              // mission stuff
              case "DefineBehavior" | "CustomBehavior" => s"# NOTE: ${node.label} NOT HANDLED BY TETHYSL"

              // bottom out
              case "#PCDATA" =>
                val text = node.text.trim
                // NOTE: Quotes are probably only when in certain expressions, like syslog.  Anywhere else and it's an error, e.g., redefineArg x = "5" seconds
                if (pcdataAsString) "\"" + text.replaceAll("\"", "\\\\\"") + "\""  // escape the quotes!
                else text
              case "#REM" => doComment(node)

              case _ => s"${node.prefix}:${node.label} ${node.text.trim} # TODO! probably incorrect in the XML itself?\n"  // getting here means something is unhandled ... mostly during development
            }
          }
      }
    }).toString()
  }

  /**
   * Only spaces are replaced, and all other characters pass through.
   */
  private def fixId (id: String) = id.replace(' ', '_')

  // XML binary operators and their TethysL equivalents
  private val binOps = Map(
    "Or" -> "or",
    "And" -> "and",
    "Le" -> "<=",
    "Ge" -> ">=",
    "Eq" -> "==",
    "Ne" -> "!=",
    "Lt" -> "<",
    "Gt" -> ">",
    "Add" -> "+",
    "Sub" -> "-",
    "Mult" -> "*",
    "Div" -> "/",
    "Mod" -> "%")

  /**
   * Mission and Aggregate items: a header line followed by a block holding the comments, the description
   * and the body, where DefineArg and DefineOutput entries are grouped into "arguments" and "output" blocks.
   */
  class MissionItem (comments: Seq[Node], node: Node) extends Item(comments, node) {

    /**
     * underMission defaults to true here, so direct When, While, Sequence, Parallel and
     * Progression children get the "run " prefix.
     */
    override def tethyslString (underMission: Boolean = true, pcdataAsString: Boolean = false): String = {
      // For mission, we find Description, DefineArg and DefineOutput at top, and they are handled different from the rest.
      val (description, rest) = items.span(_.node.label == "Description")
      val body = {
        // The four indices point into strings, and -1 means no entry of that kind was seen. Each
        // start is the first index of its kind and each end is one past the last. Anything that
        // lands between the first and last DefineArg goes inside the arguments block, even if it
        // is not a DefineArg. For example, strings [c, A1, x, A2, O1] gives argsStart=1,
        // argsEnd=4, outsStart=4, outsEnd=5.
        var argsStart = -1
        var argsEnd = -1
        var outsStart = -1
        var outsEnd = -1
        val strings = collection.mutable.ArrayBuffer[String]()
        for (item <- rest) {
          val label = item.node.label
          if (label == "DefineArg") {
            if (argsStart < 0) {
              argsStart = strings.length
            }
            argsEnd = strings.length + 1
            strings += item.tethyslString()
          } else if (label == "DefineOutput") {
            if (outsStart < 0) {
              outsStart = strings.length
            }
            outsEnd = strings.length + 1
            strings += item.tethyslString()
          }
          else if (label == "#REM")
            // Comments among the mission's children are turned into "# " lines in their original
            // position.
            strings += doComment(item.node)
          else {
            val iStr = item.tethyslString(underMission)
            if (iStr.trim.nonEmpty)
              strings += iStr
          }
        }
        val stringList = strings.toList
        val body = collection.mutable.ArrayBuffer[String]()
        var i = 0
        while (i < stringList.length) {
          if (i < argsStart) {
            body += stringList(i)
          } else if (argsStart <= i && i< argsEnd) {
            // The opening line is added only at the first index and the closing "}\n" only at the
            // last, so all entries in the range share one block.
            if (argsStart == i) body += "arguments {"
            body += s"  ${stringList(i).indented}"
            if (i == (argsEnd-1)) body += "}\n"
          } else if (i < outsStart) {
            body += stringList(i)
          } else if (outsStart <= i && i < outsEnd) {
            if (outsStart == i) body += "output {"
            body += s"  ${stringList(i).indented}"
            if (i == (outsEnd-1)) body += "}\n"
          } else {
            body += stringList(i)
          }
          i += 1
        }
        body
      }
      // The header is "mission" or "aggregate", followed by the Id with spaces replaced.
      val what = this.node.label.toLowerCase
      val idPart = attrMap.get("Id").map(i => s" ${fixId(i)}").getOrElse("")
      val header = s"$what$idPart"

      // placing the description after comments is questionable.  should comments always come first, followed by descriptions?...
      var block = doComments.preIndent + description.map(_.tethyslString()).mkString("\n").preIndent + body.mkString("\n").preIndent
      // An aggregate with nothing inside renders as a bare header line. A mission always gets
      // braces, even when it is empty.
      block = if (what != "mission" && block.isEmpty) "\n" else s" {\n$block\n}\n"
      s"$header$block"
    }
  }

  /**
   * <brian:Aggregate {attr="value"}*>
   *   <brian:Description>short description</brian:Description>
   *   <brian:BehaviorScripts version="3.0.0-beta2">...</brian:BehaviorScripts>
   *   <brian:DeviceRefs xmlns:netcdf="http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2" version="3.0.0-beta2">...</brian:DeviceRefs>
   *   <brian:MissionRefs version="3.0.0-beta2">...</brian:MissionRefs>
   *   <brian:ExternRefs version="3.0.0-beta2">...</brian:ExternRefs>
   *   <brian:PreserveNext count="4">
   *     <brian:CalibrationFiles version="3.0.0-beta2">...</brian:CalibrationFiles>
   *   </brian:PreserveNext>
   *   <brian:Mission version="3.0.0-beta2">...</brian:Mission>
   * </brian:Aggregate>
   */

  /**
   * <brian:DefineArg {attr="value"}*>
   * <brian:Value {attr="value"}*>...</brian:Value>
   * <brian:Units Type="enumeraton" {attr="value"}* />
   * <brian:Description>arg description</brian:Description>
   * </brian:DefineArg>
   * -or-
   * <brian:DefineOutput {attr="value"}*>
   * <brian:Value {attr="value"}*>...</brian:Value>
   * <brian:Units Type="enumeraton" {attr="value"}* />
   * <brian:Description>arg description</brian:Description>
   * </brian:DefineOutput>
   *  ... deal with the name and value
   */
  class DefineArgItem (comments: Seq[Node], node: Node) extends Item (comments, node) {
    override def tethyslString (underMission: Boolean = false, pcdataAsString: Boolean = false): String = {
      // <brian:Description> needs to come out AFTER the rest of the expression.  So, strip it out and process it separately.
      // Expression components might come in any order (because of operator precedence).
      // so, just like we do for behaviors, we strip-out expression components that are handled specially and not normally handled, _then_ build the expression.
      // But, wait!  There's a catch!  Sometimes <brian:Value> doesn't appear as the first element and the rest of the expression elements are wrong.
      // So, we strip that out and place it first if it's given.

      val (desc, rest) = items.partition(_.node.label == "Description")
      // Value items are moved to the front whatever their position among the children, and the
      // remaining non-blank items follow in document order.
      val (values, rest1) = rest.partition(_.node.label == "Value")
      val description = if (desc.nonEmpty) desc.head.tethyslString() else ""
      val rest2 = rest1.filter(_.tethyslString().trim.nonEmpty)
      // With Name "speed", Value "1.5" and Units "knot", the line reads "speed = 1.5 knot", and
      // the description goes on the next line.
      val expression = (values ++ rest2).map(_.tethyslString()).filter(_.nonEmpty).mkString(" ")

      // the description comes out on its own line after the name and expression
      doComments + s"""$nameStr = $expression
         |$description
       """.stripMargin
    }
  }

  /**
   * <brian:Description [fixed="true"]>
   * Text outside CDATA tags doesn't matter.
   * The CDATA tags may be stacked with no spaces, as in ...]]]]><![CDATA[]>...  They shouldn't be so stacked if they aren't next to each other.  (E.g., the ]> needs to follow a ]]
   * <![CDATA[
   * The (perhaps not so) fun starts here - time to put that pcdata on the out channel!  I'll tell you what to print! ]]>
   * ...
   * <![CDATA[
   * Then I just put the words in the desc and they keep making it to the out.  Keep putting it on the out.  CDATA you so, CDATA you know. ]]>
   * </brian:Description>
   */
  class DescriptionItem (comments: Seq[Node], node: Node) extends Item (comments, node) {
    override def tethyslString (underMission: Boolean = false, pcdataAsString: Boolean = false): String = {
      // we named it "DescriptionItem", so, ignore name.  The point of this is to make DescriptionItem quotes of the PCDATA in node.text.
      doComments + {
        // Description text is free-form text, so, format its contents.
        // Then, add a line of triple quotes before and after the contents.
        if (node.text.nonEmpty) {
          // node.text joins every text and CDATA piece, so whitespace alone still produces a
          // quoted block.
          s"""$"$"$"
           |${cutil.formatFreeContents(node.text)}
           |$"$"$"""".stripMargin
        }
        else {
          ""
        }
      }
    }
  }

}

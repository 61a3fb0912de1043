// Stand-in for the diff library scalalibdiff (published for Scala 2.11/2.12 only): the members that
// the XmlDiffers call, the character diff itself computed by java-diff-utils.
package scalalibdiff

import com.github.difflib.DiffUtils

import scala.jdk.CollectionConverters.*

object Diff {

  sealed trait Difference
  /** Characters `start until end` of the right text that the left one lacks. */
  case class Added(start: Int, end: Int) extends Difference
  /** Characters `start until end` of the left text that the right one lacks. */
  case class Removed(start: Int, end: Int) extends Difference

  def apply(left: String, right: String): List[Difference] =
    DiffUtils.diff(chars(left), chars(right)).getDeltas.asScala.toList.flatMap { delta =>
      val (source, target) = (delta.getSource, delta.getTarget)
      Option.when(source.size > 0)(Removed(source.getPosition, source.getPosition + source.size)) ++
        Option.when(target.size > 0)(Added(target.getPosition, target.getPosition + target.size))
    }

  private def chars(s: String): java.util.List[Character] = s.map(Char.box).asJava
}

// Stand-in for scribe-file (com.outr:scribe-file_3, not served): the members TLServerMain calls, a
// scribe 3.10.6 Writer that appends the log lines to a file named from a pattern such as
// `dir / ("name" % rolling(daily) % maxLogs(7) % ".log")`, a new file each day, keeping the last N.
package scribe.file

import scribe.LogRecord
import scribe.output.LogOutput
import scribe.output.format.OutputFormat
import scribe.writer.Writer

import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern
import scala.jdk.CollectionConverters.*

/**
 * Builds a log file path from fixed text and date-formatted parts, joined with % and placed under
 * a directory with /. FileWriter opens a new file whenever today's path differs from the open one.
 * It then deletes the matching files beyond the maxLogs count, oldest by name first.
 */
sealed trait FileNamePart
case class FixedPart(text: String) extends FileNamePart
case class RollingPart(format: DateTimeFormatter) extends FileNamePart
case class MaxLogsPart(count: Int) extends FileNamePart

val daily: DateTimeFormatter = DateTimeFormatter.ofPattern("-yyyy-MM-dd")
def rolling(format: DateTimeFormatter): FileNamePart = RollingPart(format)
def maxLogs(count: Int): FileNamePart = MaxLogsPart(count)

case class FileNamePattern(parts: List[FileNamePart], dir: Path = Paths.get(".")) {
  def %(part: FileNamePart): FileNamePattern = copy(parts = parts :+ part)
  def %(text: String): FileNamePattern = this % FixedPart(text)

  def path(date: LocalDate): Path = dir.resolve(parts.collect {
    case FixedPart(text) => text
    case RollingPart(format) => format.format(date)
  }.mkString)

  /** Deletes the oldest files of this pattern beyond `maxLogs`. */
  def dropOldFiles(): Unit = parts.collectFirst { case MaxLogsPart(count) => count }.foreach { count =>
    val regex = parts.collect { case FixedPart(text) => Pattern.quote(text); case _: RollingPart => ".*" }.mkString
    Files.list(dir).iterator.asScala.filter(_.getFileName.toString.matches(regex)).toList
      .sortBy(_.getFileName.toString).dropRight(count).foreach(Files.delete)
  }
}

extension (text: String) def %(part: FileNamePart): FileNamePattern = FileNamePattern(List(FixedPart(text), part))
extension (dir: Path) def /(pattern: FileNamePattern): FileNamePattern = pattern.copy(dir = dir)

case class FileWriter(pattern: FileNamePattern, flushEach: Boolean = false) extends Writer {
  private var current: Option[(Path, java.io.Writer)] = None

  def flushAlways: FileWriter = copy(flushEach = true)

  override def write(record: LogRecord, output: LogOutput, outputFormat: OutputFormat): Unit = synchronized {
    val path = pattern.path(LocalDate.now)
    if (!current.exists(_._1 == path)) {
      dispose()
      Files.createDirectories(path.toAbsolutePath.getParent)
      current = Some(path -> Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
      pattern.dropOldFiles()
    }
    val out = current.get._2
    outputFormat.begin(out.write(_))
    outputFormat(output, out.write(_))
    outputFormat.end(out.write(_))
    out.write(System.lineSeparator)
    if (flushEach) out.flush()
  }

  override def dispose(): Unit = synchronized { current.foreach(_._2.close()); current = None }
}

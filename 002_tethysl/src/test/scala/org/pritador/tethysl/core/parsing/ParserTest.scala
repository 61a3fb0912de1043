/*
 * Parses four TethysL samples and runs four checks on them. Serializing each tree must give back
 * the exact source text. Facts gathered during a parse must reach the top-level node and be reset
 * for the next parse. Chosen constructs must produce the expected tree shapes, and syntax errors
 * must fail at a given line and column with a given expected terminal. All parsing goes through
 * parser.parse or parseOk, and the samples and error cases live in the companion object.
 */
package org.pritador.tethysl.core.parsing

import fastparse.Parsed
import org.junit.Assert.*
import org.junit.Test
import org.pritador.tethysl.core.parsing.ast.*
import org.pritador.tethysl.core.visitor.{AstVisitor, SerializeVisitor}

class ParserTest {

  import ParserTest.*

  @Test def sourcesParseAndSerializeBack(): Unit =
    // Equality with the source means layout, comments and descriptions all survive the parse; the
    // sample name is the assertion message, so a failure says which sample broke.
    for (name, source) <- sources do assertEquals(name, source, AstVisitor.dispatch(parseOk(source), new SerializeVisitor))

  @Test def parseStateReachesTopLevel(): Unit = {
    val top = parseOk(example2)
    // The lexeme keeps the quotes of the insert path as written in the source.
    assertEquals(Seq("\"Insert/Science\""), top.insertTypes.map(_.gfile.lexeme))
    assertEquals(Set("Guidance:Waypoint"), top.invokedBehaviorIds)
    assertEquals(Set("count", "second", "meter", "degree", "celsius"), top.usedUnitNames)
    assertEquals(Set("Universal"), top.otherPrefixes)
    // the state of one parse does not carry over to the next
    assertTrue(parseOk(example3).insertTypes.isEmpty)
  }

  @Test def treeShapes(): Unit = {
    val survey = parseOk(example2).missionElem.asInstanceOf[AggregateType]
    // without "run" a group runs in sequence and adds no text
    val MATypeChoiceAggregateMacro(m) = survey.choices.last: @unchecked
    val MATypeChoiceBehavior(b) = m.aggregate.choices.head: @unchecked
    for r <- Seq(m.aggregate.runInGroup, b.block.runInGroup) do
      // An absent run line still yields a RunInSequence node, but both keyword lexemes are empty,
      // so serializing adds nothing.
      val RunInGroup(None, RunInSequence(in, sequence, None)) = r: @unchecked
      assertEquals("", in.lexeme + sequence.lexeme)
    // ( Depth + 2 meter ) * 3 count - abs Depth / 2 count
    val every = parseOk(everyKind).missionElem.asInstanceOf[MissionType]
    val MATypeChoiceBehavior(pitch) = every.choices.head: @unchecked
    val set = pitch.block.settings.head.asInstanceOf[SettingTypeChoice1set]
    // The pattern encodes precedence. "( Depth + 2 meter ) * 3 count" forms the inner expression
    // with one "*" pair, and the "-" pair is the outer step. The right side of "-" starts with the
    // unary abs applied to Depth alone, before "/ 2 count".
    val ArithExpression(ArithExpression(_: ParenExpression, Seq((times, _))), Seq((minus, ArithExpression(UnaryOpExpression(abs, _), _)))) =
      set.expression: @unchecked
    assertEquals(Seq("*", "-", "abs"), Seq(times, minus, abs).map(_.lexeme))
  }

  @Test def syntaxErrors(): Unit =
    for (source, at, found, expected) <- errors do
      parser.parse(source) match
        case f: Parsed.Failure =>
          // prettyIndex renders the failure offset as a 1-based line:col, such as "4:1" for the
          // start of the closing-brace line in the first error case.
          assertEquals(source, at, f.extra.input.prettyIndex(f.index))
          // These are the ten characters from the failure offset; slice clips them at the end of
          // the source.
          assertEquals(source, found, source.slice(f.index, f.index + 10))
          // Only one expected terminal is required, because the trace lists every alternative; the
          // joined list becomes the failure message when that terminal is absent.
          assertTrue(f.extra.trace().terminals.value.map(_()).mkString(" | "), f.extra.trace().terminals.value.exists(_() == expected))
        // An error case that parses fails the test and shows the parsed result.
        case s => fail(s"parsed: $s")
}

object ParserTest {

  /**
   * A failed parse becomes an AssertionError carrying the trace's long message, so JUnit shows
   * where the parser stopped and what it expected.
   */
  private def parseOk(source: String): TethysLTopLevel = parser.parse(source) match
    case Parsed.Success(top, _) => top
    case f: Parsed.Failure      => throw AssertionError(f.trace().longMsg)

  // ''' stands for the triple double quote of a description
  private def tl(s: String) = s.replace("'''", "\"\"\"")

  /**
   * tl lets description delimiters appear inside this Scala triple-quoted literal. The sample
   * covers arguments with a ranged array and a unit after an array, output, a timeout, a behavior
   * run in sequence, and an aggregate with run while, break if and a nested behavior using run
   * when and outputArg.
   */
  val example1: String = tl("""# Example 1: a mission with arguments, output, a timeout, behaviors and an aggregate
mission Example {
  '''
  A small example mission.
  '''
  arguments {
    Depth = 10 meter
    '''Target depth'''
    Speed = 1.0 meter_per_second
    Waypoints[1..3] = [1 meter, 2 meter, 3 meter]
    Gains = [0.1, 0.2, 0.3] count
  }
  output {
    Done = false
  }
  timeout duration=P1H

  behavior Guidance:Wait {
    run in sequence
    set duration = 5 minute
  }

  aggregate Dive {
    run while ( Depth < 100 meter )
    break if ( elapsed ( Depth ) > 10 minute )
    behavior Guidance:Pitch id="pitch1" {
      run when ( Depth > 5 meter and not ( Done ) )
      set depth = Depth
      outputArg Done = pitchDone
    }
  }
}
""")

  /**
   * A top-level aggregate with repeat taken from an argument, preemptive, insert with redefineArg,
   * call, readData, readDatum, sendData with a unit suffix, syslog, assign, touch and a macro;
   * parseStateReachesTopLevel and treeShapes depend on its exact content.
   */
  val example2: String = tl("""aggregate Survey {
  arguments {
    Legs = 3 count
  }
  run in sequence repeat=Legs
  preemptive ( Universal:depth > 2 meter )

  insert "Insert/Science" id="sci" {
    '''Override the science period.'''
    redefineArg Period = 10 second
  }

  call id="c1" refId="sci" priorityHere=true

  readData id="rd1" strategy="MinPower" {
    while ( Universal:depth < 50 meter )
    period ( 30 second )
    Universal:sea_water_temperature
    Universal:sea_water_salinity
  }

  readDatum repeat=3 {
    Universal:platform_battery_charge
  }

  sendData service=express destination="shore" (
    Universal:latitude,
    Universal:longitude ~degree
  )

  syslog important service=normal "Depth is " + Universal:depth ~meter

  assign in sequence Universal:sea_water_temperature = 12.5 celsius

  touch in sequence Universal:latitude

  macro $i = 1..3 {
    aggregate Leg$i {
      behavior Guidance:Waypoint {
        set latitude = $i degree
      }
    }
  }
}
""")

  /**
   * Covers test code in triple braces, a timeout with a body, a parallel assign block with an
   * indexed target, and an aggregate with no name.
   */
  val example3: String = tl("""mission Tiny {
  test_code valgrind {{{
    command subsystem start
  }}}
  '''Minimal mission.'''
  timeout duration=P30M {
    syslog critical "Timed out"
  }
  behavior Guidance:Wait {
    '''Wait a bit.'''
    run when ( elapsed_ > 5 minute )
    set duration = 10 minute
  }
  assign id="a1" in parallel {
    Universal:depth = 0 meter
    x[2] = 3 meter
  }
  aggregate {
    run in progression
    touch in parallel {
      Universal:latitude
      Universal:longitude
    }
    readData {
      interval ( Universal:depth 1 meter )
      Universal:depth
    }
  }
}
""")

  // The statements and expressions the examples leave out
  val everyKind: String = tl("""mission Every {
  arguments {
    Depth = 10 meter # inline comment
    Table[1..4] = { 1..2 = [1 meter, 2 meter],
      3..4 = 5 meter }
    Grid = [[1, 2], [3, 4]] count
  }
  output {
    Done = false
    '''Set when the dive ends'''
  }
  break if ( '''deep''' Depth > 200 meter or isNaN ( Depth ) )
  behavior Guidance:Pitch {
    run in parallel
    timeout duration=P5M
    set depth = ( Depth + 2 meter ) * 3 count - abs Depth / 2 count
    outputArg Done = pitchDone
    mode "dive"
    target Universal:depth
  }
  aggregate Loop {
    run while ( '''loop''' ! Done and Depth mod 2 meter == 0 meter )
    insert Insert/Science
    readDatum id="rd" { '''one''' timeout duration=P1M Universal:depth }
    assign in progression customUri "tethys://x" = "text"
    touch id="t" in sequence repeat=2 { Universal:latitude Universal:longitude }
    syslog "x = " + customUri "tethys://x" + Universal:depth ~meter
    sendData service=direct ( Universal:depth )
  }
}
""")

  /**
   * Each pair's name serves as the assertion message in sourcesParseAndSerializeBack.
   */
  val sources = Seq("example1" -> example1, "example2" -> example2, "example3" -> example3, "everyKind" -> everyKind)

  // source, line:col of the failure, the text found there, one of the expected terminals
  val errors = Seq(
    ("mission M {\n  behavior A:B {\n    set x = 5\n  }\n}\n", "4:1", "  }\n}\n", "<:unit"),
    ("mission M {\n  sendData service=fast ( a )\n}\n", "2:20", "fast ( a )", "<:serviceName"),
    ("mission M {\n  behavior A:B {\n  }\n}\nmission N {\n}\n", "5:1", "mission N ", "end-of-input")
  )
}

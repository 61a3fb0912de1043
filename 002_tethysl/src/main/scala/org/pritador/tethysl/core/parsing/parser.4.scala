package org.pritador.tethysl.core.parsing

import fastparse.NoWhitespace.*
import fastparse.*
import ast.*

object parser:

    /**
     * The cut after "run" commits: a bad group then fails instead of backtracking to other
     * alternatives.
     */
    def runInGroupWithKeyword[$: P]: P[RunInGroup] = P(kw("run") ~/ runInGroupChoice).map {
      case (kw, r) => RunInGroup(Some(kw), r)
    }

    def runInGroupNoKeyword[$: P]: P[RunInGroup] = P(runInGroupChoice).map(r => RunInGroup(r = r))

    def preemptive[$: P]: P[DescValueClauseType] =
      P(kw("preemptive") ~/ tl("(") ~ description.? ~ exprParser.expression ~ tl(")")).map {
        case (kw, open, d, e, close) => DescValueClauseType(Seq(kw), open, d, e, close)
      }

    def readDatum[$: P]: P[ReadDatumType] =
      P(
        kw("readDatum") ~/ idGetsString(
          "id"
        ).? ~ repeatGetsChoice.? ~ tl("{") ~ description.? ~ endRunGroup.? ~ exprParser.idExpression ~ tl("}")
      )
        .map(ReadDatumType.tupled)

    /**
     * Lowercases the lexeme, so serviceNames must hold lowercase entries; opaque reports any
     * failure under one label.
     */
    def serviceName[$: P]: P[Terminal] = P(
      identifier
        .filter(i => serviceNames.contains(i.lexeme.toLowerCase))
    ).opaque(s"<:serviceName")

    def service[$: P]: P[Service] = P(kw("service") ~/ tl("=") ~/ serviceName).map(Service.tupled)

end parser

package org.pritador.tethysl.core.parsing

import fastparse._
import NoWhitespace._
import org.pritador.tethysl.core.parsing.ast._
object parser {

    /**
     * The index may be a digit literal or an identifier.
     */
    def arrayAccess[T: P]: P[ArrayAccessType] = P(tl("[") ~ (digits | identifier) ~ tl("]")).map(ArrayAccessType.tupled)

    // --- Begin Define Arguments Block -------------------

    // A plain argument is recognised by an identifier directly followed by '='; anything else is tried as an array argument
    def defineArg[T: P]: P[DefineArgType] = P(&(identifier ~ tl("=")) ~ defineArgNoArray | defineArgArray)

    /**
     * An array literal is tried before a plain expression; the plain expression is the fallback.
     */
    def defineArgArray[T: P]: P[DefineArgType] = P(
        (identifier ~ arrayDecl ~ tl("=") ~
            (exprParser.arrayExpression | exprParser.expression) ~ description.?)
        .map {
            case (i, ad, g, e, d) =>
                DefineArgType(i, Some(ad), g, e, d)
        })

    def defineArgNoArray[T: P]: P[DefineArgType] = P(
        (identifier ~ tl("=") ~ exprParser.defineArgExpression ~ description.?)
            .map {
                case (i, g, e, d) => DefineArgType(i, None, g, e, d)
            }
    )

    /**
     * The cut after the keyword stops backtracking, so a malformed block fails here instead of
     * letting another parser be tried.
     */
    def defineArgs[T: P]: P[DefineArgs] = P((kw("arguments") ~/ tl("{") ~ defineArg.rep ~ tl("}"))
        .map(DefineArgs.tupled))

    // --- End Define Arguments Block -------------------


}

/*
 * Lets server code hand Scala Futures to APIs that expect a Java CompletableFuture.
 */
package org.pritador.tethysl.lsp.server

import java.util.concurrent.CompletableFuture
import scala.compat.java8.FutureConverters.toJava
import scala.concurrent.Future

object Util {

    implicit class XtensionScalaFuture[A](future: Future[A]) { 
        def asJava: CompletableFuture[A] = toJava(future).toCompletableFuture
        /**
         * The cast changes only the static type.
         */
        def asJavaObject: CompletableFuture[Object] = asJava.asInstanceOf[CompletableFuture[Object]]
    }
}

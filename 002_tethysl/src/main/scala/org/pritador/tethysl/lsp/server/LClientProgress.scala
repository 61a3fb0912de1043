/*
 * Sends LSP work-done progress notifications to a LanguageClient, all under one string token: a
 * begin at zero percent, reports with a caller-given percentage, then an end. Each call builds a
 * fresh payload and sends it at once, and nothing here enforces that order.
 */
package org.pritador.tethysl.lsp.server

import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j._

/**
 * Sends progress report to client
 */
case class LClientProgress(token: String, title: String, client: LanguageClient) {

    def beginProgress(msg: Option[String] = None) : Unit = {
        val p = new WorkDoneProgressBegin
        p.setTitle(title)
        msg.foreach(p.setMessage(_))
        p.setPercentage(0)
        // Marked not cancellable, so the client offers no cancel for this work.
        p.setCancellable(false)
        client.notifyProgress(new ProgressParams(Either.forLeft(token), Either.forLeft(p)))
    }

    def endProgress(msg: Option[String] = None): Unit = {
        scribe.debug(s"notifyProgress: token='$token'")
        val p = new WorkDoneProgressEnd
        msg.foreach(p.setMessage(_))
        client.notifyProgress(new ProgressParams(Either.forLeft(token), Either.forLeft(p)))
    }

    def notifyProgress(msg: Option[String] = None, percentage: Int = 0) : Unit = {
        scribe.debug(s"notifyProgress: token='$token'")
        val p = new WorkDoneProgressReport
        msg.foreach(p.setMessage(_))
        // The percentage is passed on unchecked and defaults to 0.
        p.setPercentage(percentage)
        client.notifyProgress(new ProgressParams(Either.forLeft(token), Either.forLeft(p)))
    }

}

/*
 * Defines the language server's commands, each pairing an id with an execute action, and resolves
 * ids against the single list in allCmds. Because both lookup methods read that list, a command
 * added to the sealed trait but not to allCmds cannot be found. Two commands flip shared mutable
 * flags and report the new state. The reload command runs inside a client progress report.
 */
package org.pritador.tethysl.lsp.server
import org.pritador.tethysl.lsp.TLCompiler

sealed trait TLServerCommand {
    val id: String
    def execute(): Unit
}

object TLServerCommands {

    /**
     * Get a command from its id
     */
    def from(id: String): Option[TLServerCommand] = {
        // Returns the first command whose id matches exactly, or None for an unknown id.
        allCmds.find(_.id == id)
    }

    /**
     * All of the supported commands
     */
    def all: Seq[String] = {
        allCmds.map(_.id)
    }

    /**
     * Turns a flag into the word used in status messages, for example true gives "enabled".
     */
    private def ed(b: Boolean): String = if (b) "enabled" else "disabled"

    private val allCmds = Seq(reloadBaseInfo, simplifyBehaviorSettings, toggleGenerateXml)

    case object reloadBaseInfo extends TLServerCommand {
        val id = "tethysl.reloadBaseInfo"
        def execute(): Unit = {

            import scala.concurrent.ExecutionContext.Implicits.global
            TLClient
                .createProgress("Reloading base info...")
                .foreach(_.map(progress => {
                    scribe.debug(s"progress created: token=${progress.token}")
                    TLClient.showInfo("TethysL: reloading base info...")
                    // Progress begins before the reload and ends after it, so the client's
                    // indicator spans the whole reload.
                    progress.beginProgress()
                    TLCompiler.tethysl.reloadBaseInfo()
                    TLClient.showInfo("TethysL: base info reloaded")
                    progress.endProgress()
                }))
        }
    }

    /**
     * Starts enabled, so the first execute disables it.
     */
    var simpleBehaviorSettings: Boolean = true
    case object simplifyBehaviorSettings extends TLServerCommand {
        val id = "tethysl.simplifyBehaviorSettings"
        /**
         * The toggle runs under this command object's own lock, so concurrent executes cannot lose
         * a flip.
         */
        def execute(): Unit = synchronized {
            simpleBehaviorSettings = !simpleBehaviorSettings
            val msg = s"Simplified behaviors settings in reformatting now ${ed(simpleBehaviorSettings)}"
            TLClient.showInfo(msg)
            scribe.info(msg)
        }
    }

    /**
     * Starts disabled, so the first execute enables XML generation.
     */
    var doXml: Boolean = false
    case object toggleGenerateXml extends TLServerCommand {
        val id = "tethysl.toggleGenerateXml"
        def execute(): Unit = synchronized {
            doXml = !doXml
            val msg = s"XML generation now ${ed(doXml)}"
            TLClient.showInfo(msg)
            scribe.info(msg)
        }
    }
}

/*
 * Starts the HTTP engine and keeps it serving. Storage and a ServerWorkspace are installed in
 * their shared holders before any route is built or bound. An actor system is created, the service
 * routes are wrapped in CORS handling, and the result is bound to the given interface and port.
 * When enterToStop is set, the call blocks on standard input and then shuts down.
 */
package org.pritador.tethysl.server

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpMethods._
import org.pritador.tethysl.jvm.cfg
import org.pritador.tethysl.shared.storageManager
import org.pritador.tethysl.storage
import org.pritador.tethysl.workspace.{ServerWorkspace, WorkspaceManager}

import scala.io.StdIn

object HttpServer {

  def launchServer(httpInterface: String, httpPort: Int, enterToStop: Boolean): Unit = {
    storageManager.setStorage(storage)
    // The workspace gets cfg.missions plus cfg.lrauv mapped to its clone mission, so it is empty
    // when no lrauv config is present.
    WorkspaceManager.setWorkspace(new ServerWorkspace(cfg.missions, cfg.lrauv.map(_.clones.mission)))

    implicit val system: ActorSystem = ActorSystem()
    import system.dispatcher

    import ch.megard.akka.http.cors.scaladsl.CorsDirectives._
    import ch.megard.akka.http.cors.scaladsl.settings._

    val methods = Seq(GET, POST, HEAD, OPTIONS, PUT, DELETE)
    // The default CORS settings are kept, apart from the allowed methods, which are replaced by
    // these six.
    val corsSettings = CorsSettings.defaultSettings.withAllowedMethods(methods)

    val service = new HttpService
    val route = cors(corsSettings) {
      service.routes
    }

    // Binding happens asynchronously, so a port that is already taken does not throw here.
    val bindingFuture = Http().bindAndHandle(route, httpInterface, httpPort)

    println(s"TethysL Engine ${cfg.version} online at $httpInterface:$httpPort/")

    // Without enterToStop, the method returns at once and leaves the server and actor system
    // running.
    if (enterToStop) {
      println(s"Press Enter to stop...")
      StdIn.readLine() // let it run until user presses return
      // The port is unbound first, and the actor system is terminated only after that finishes.
      // onComplete runs on failure as well.
      bindingFuture
        .flatMap(_.unbind()) // trigger unbinding from the port
        .onComplete(_ => system.terminate()) // and shutdown when done
    }
  }

}

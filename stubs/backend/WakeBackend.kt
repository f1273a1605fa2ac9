// Stands in for the app's backend, which is not here: over the JDK's HTTP server on 127.0.0.1,
// it serves the wake-word model bundle from a folder and keeps the reports that the service sends.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class WakeBackend(private val folder: File, private val token: String) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** The JSON body of each report, in the order received. */
  val reports = CopyOnWriteArrayList<String>()

  val url get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/api/voice/wake/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
      return exchange.sendResponseHeaders(401, -1)
    }
    val path = exchange.requestURI.path.removePrefix("/api/voice/wake/")
    if (exchange.requestMethod == "POST" && path == "report") {
      val body = exchange.requestBody.readBytes().decodeToString()
      reports += body
      println("backend report: $body")
      return exchange.sendResponseHeaders(200, -1)
    }
    val file = when {
      path == "model" -> File(folder, "head.json")
      path == "voiceprint" -> File(folder, "voiceprint.json")
      path.startsWith("file/") -> File(folder, path.removePrefix("file/"))
      else -> null
    }
    if (exchange.requestMethod != "GET" || file == null || !file.isFile) {
      return exchange.sendResponseHeaders(404, -1)
    }
    val bytes = file.readBytes()
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}

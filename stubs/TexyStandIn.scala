package play.api.texy

import java.net.{ InetSocketAddress, URLDecoder }
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import play.twirl.api.HtmlFormat
import scala.io.{ Codec, Source }

/**
 * A stand-in for the Texy renderer service, which no registry serves. It is no Texy renderer: a POST
 * of a url-encoded UTF-8 form answers 200 text/html, with the form's `source` HTML-escaped and each
 * blank-line-separated paragraph in `<p>`.
 */
object TexyStandIn {

  /** Starts it on a localhost port (0 for a free one); `getAddress.getPort` tells which. */
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", new HttpHandler { def handle(exchange: HttpExchange): Unit = {
      val form = Source.fromInputStream(exchange.getRequestBody)(Codec.UTF8).mkString.split("&").map(_.split("=", 2)).collect {
        case Array(key, value) => URLDecoder.decode(key, "UTF-8") -> URLDecoder.decode(value, "UTF-8")
      }.toMap
      val html = form.getOrElse("source", "").split("""\n\s*\n""").filter(_.trim.nonEmpty)
        .map(paragraph => s"<p>${HtmlFormat.escape(paragraph)}</p>").mkString("\n")
      val body = html.getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", "text/html; charset=UTF-8")
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    }})
    server.start()
    server
  }
}

package play.api.texy

import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import play.api.{ Configuration, UnexpectedException }
import play.api.inject.guice.GuiceApplicationBuilder
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class TexyErrorsTest {

  /** One method, in this order: a failed read of texy.url is not kept, a successful one is. */
  @Test def throwsWithoutUrlAndFailsTheFutureOnOtherStatus(): Unit = {
    val withoutUrl = new GuiceApplicationBuilder().loadConfig(Configuration.reference).build() // no application.conf
    try assertTrue(Try(Texy.render("x")).failed.get.isInstanceOf[UnexpectedException]) finally withoutUrl.stop()

    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0) // no context: it answers 404
    server.start()
    val app = new GuiceApplicationBuilder().configure("texy.url" -> s"http://localhost:${server.getAddress.getPort}/").build()
    try assertTrue(Try(Await.result(Texy.render("x"), 5.seconds)).failed.get.isInstanceOf[IllegalStateException])
    finally { app.stop(); server.stop(0) }
  }
}

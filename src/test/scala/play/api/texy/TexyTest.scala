package play.api.texy

import org.junit.Assert._
import org.junit.Test
import play.api.inject.guice.GuiceApplicationBuilder
import scala.concurrent.Await
import scala.concurrent.duration._

class TexyTest {

  @Test def rendersTheTrimmedSourceAndTheParamsOnTheRenderer(): Unit = {
    val renderer = TexyStandIn.start(0)
    val app = new GuiceApplicationBuilder().configure("texy.url" -> s"http://localhost:${renderer.getAddress.getPort}/").build()
    try {
      assertEquals("<p>a &lt;b&gt;</p>\n<p>c</p>", Await.result(Texy.render("  a <b>\n\nc \n"), 5.seconds))
      // An explicit "source" parameter replaces the rendered argument.
      assertEquals("<p>given</p>", Await.result(Texy.render("ignored", "source" -> "given"), 5.seconds))
    } finally { app.stop(); renderer.stop(0) }
  }
}

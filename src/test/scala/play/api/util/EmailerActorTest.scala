/*
 * Runs the actor bound as "emailer" against a Wiser SMTP server that each test instance starts.
 * Every test builds an app from the shared builder plus its own settings, sends TestMessages, and
 * waits on their latches before reading what Wiser received.
 */
package play.api.util

import java.util.concurrent.{ CountDownLatch, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger
import akka.actor.ActorRef
import org.junit.Assert._
import org.junit.{ After, Test }
import org.subethamail.wiser.Wiser
import play.api.Application
import play.api.inject.BindingKey
import play.api.inject.guice.GuiceApplicationBuilder
import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * Records its outcome for the tests: the latch opens on success and failures counts each onFailure
 * call.
 */
class TestMessage(val recipient: String, retry: Option[FiniteDuration] = None) extends Message {
  val subject = "Hello"
  val content = "<p>Hi</p>"
  val sent = new CountDownLatch(1)
  val failures = new AtomicInteger
  def onSuccess(): Unit = sent.countDown()
  /**
   * The retry delay is given only on the first failure, so at most one retry follows.
   */
  def onFailure(ex: Throwable): Option[FiniteDuration] = if (failures.incrementAndGet() == 1) retry else None
  def awaitSent(): Unit = assertTrue(sent.await(10, TimeUnit.SECONDS))
}

object Smtp {
  /**
   * Binds port 0 to get a free port from the OS and then closes the socket, so nothing listens on
   * the returned port unless a server is started there.
   */
  def freePort: Int = { val socket = new java.net.ServerSocket(0); try socket.getLocalPort finally socket.close() }
}

class EmailerActorTest {

  val wiser = new Wiser(Smtp.freePort)
  wiser.start()
  /**
   * A builder, not an app; emailer adds per-test settings on top of these and builds.
   */
  val apps = new GuiceApplicationBuilder().configure("play.mailer.port" -> wiser.getServer.getPort, "play.mailer.from" -> "me@localhost")

  var app: Option[Application] = None
  @After def stopAll(): Unit = { app.foreach(_.stop()); wiser.stop() }

  /**
   * Keeps the built app so that stopAll stops it after the test.
   */
  def emailer(settings: (String, Any)*): ActorRef = {
    app = Some(apps.configure(settings: _*).build())
    app.get.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith("emailer"))
  }

  /**
   * Each received mail becomes a tuple of envelope sender, envelope receiver and subject.
   */
  def received = wiser.getMessages.asScala.map(m => (m.getEnvelopeSender, m.getEnvelopeReceiver, m.getMimeMessage.getSubject))

  @Test def sendsAMessageFromTheConfiguredAddress(): Unit = {
    val message = new TestMessage("you@example.com")
    emailer() ! message
    message.awaitSent()
    assertEquals(Seq(("me@localhost", "you@example.com", "Hello")), received)
  }

  @Test def sendsEveryMessageOfAnInitMailer(): Unit = {
    val queue = Seq(new TestMessage("a@example.com"), new TestMessage("b@example.org"))
    emailer() ! new InitMailer { def messages = queue }
    queue.foreach(_.awaitSent())
    assertEquals(Set("a@example.com", "b@example.org"), received.map(_._2).toSet)
  }

  @Test def redirectsToTheFakeAddress(): Unit = {
    val message = new TestMessage("you@example.com")
    emailer("play.mailer.fake" -> "fake@localhost") ! message
    message.awaitSent()
    assertEquals(Seq("fake@localhost"), received.map(_._2))
  }

  @Test def retriesOnceWhenOnFailureGivesADelayThenStops(): Unit = {
    val message = new TestMessage("you@example.com", Some(100.millis))
    // Nothing listens on a fresh free port, so every send attempt fails.
    emailer("play.mailer.port" -> Smtp.freePort) ! message
    val deadline = 10.seconds.fromNow
    while (message.failures.get < 2 && deadline.hasTimeLeft) Thread.sleep(50)
    // The extra wait gives a third attempt time to show up; there must be none.
    Thread.sleep(500)
    assertEquals(2, message.failures.get)
    // A count still at 1 means onSuccess never ran.
    assertEquals(1L, message.sent.getCount)
  }

  @Test def onlyLogsOutsideProdWithoutForce(): Unit = {
    val message = new TestMessage("you@example.com")
    // The latch still opens while Wiser gets nothing, so without force the message counts as sent
    // but never reaches SMTP.
    emailer("play.mailer.force" -> false) ! message
    message.awaitSent()
    assertTrue(received.isEmpty)
  }
}

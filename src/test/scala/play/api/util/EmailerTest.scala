/*
 * Sends GroupEmail through the Emailer object while a Play app is started. sendGroup counts the
 * success and failure callbacks and waits until each recipient has had one of them.
 */
package play.api.util

import java.util.concurrent.{ CountDownLatch, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert._
import org.junit.Test
import org.subethamail.wiser.Wiser
import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder
import scala.collection.JavaConverters._

class EmailerTest {

  /** Gives how many emails were sent and how many failed. */
  def sendGroup(port: Int, recipients: Seq[String]): (Int, Int) = {
    // One latch count per recipient. Either callback counts it down, so the await ends once every
    // recipient is settled. With no recipients it returns at once.
    val (sent, failed, done) = (new AtomicInteger, new AtomicInteger, new CountDownLatch(recipients.size))
    val app = new GuiceApplicationBuilder().configure("play.mailer.port" -> port, "smtp.from" -> "me@localhost").build()
    Play.start(app)
    try {
      Emailer ! GroupEmail(recipients, "Hello", "<p>Hi</p>",
        () => { sent.incrementAndGet(); done.countDown() }, () => { failed.incrementAndGet(); done.countDown() })
      // Fails the test if the callbacks have not all run within 10 seconds.
      assertTrue(done.await(10, TimeUnit.SECONDS))
    } finally Play.stop(app)
    (sent.get, failed.get)
  }

  @Test def sendsOneEmailPerRecipientOfAGroup(): Unit = {
    val wiser = new Wiser(Smtp.freePort)
    wiser.start()
    try {
      assertEquals((2, 0), sendGroup(wiser.getServer.getPort, Seq("a@example.com", "b@example.org")))
      // Every message must carry me@localhost as its envelope sender.
      assertEquals(Seq("me@localhost"), wiser.getMessages.asScala.map(_.getEnvelopeSender).distinct)
      assertEquals(Set("a@example.com", "b@example.org"), wiser.getMessages.asScala.map(_.getEnvelopeReceiver).toSet)
    } finally wiser.stop()
  }

  @Test def callsOnErrorWhenTheSendFails(): Unit = {
    // Nothing listens on the free port, so the single send fails: 0 sent, 1 failed.
    assertEquals((0, 1), sendGroup(Smtp.freePort, Seq("a@example.com")))
  }
}

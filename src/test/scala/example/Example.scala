package example

import akka.actor.ActorRef
import org.subethamail.wiser.Wiser
import play.api.Play
import play.api.inject.BindingKey
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.texy.{ Texy, TexyStandIn }
import play.api.util._
import play.api.util.Collections._
import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Runs every job of the library in a Play application: args are the Texy source, then recipients.
 * Texy renders on the stand-in in stubs/, and mail goes to SubEthaSMTP's Wiser.
 */
object Example extends App with Logging {
  /**
   * With no arguments this throws NoSuchElementException, while a single argument leaves the
   * recipient list empty.
   */
  val source = args.head
  val recipients = args.tail.toSeq
  val app = new GuiceApplicationBuilder().build()
  val texy = TexyStandIn.start(new java.net.URL(app.configuration.getString("texy.url").get).getPort)
  val wiser = new Wiser(app.configuration.getInt("play.mailer.port").get)
  wiser.start()
  Play.start(app)

  /**
   * Blocks for up to 5 seconds and throws if the render has not finished by then.
   */
  val html = Await.result(Texy.render(source), 5.seconds)
  println(s"Rendered HTML:\n$html")

  val emailer = app.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith("emailer"))
  emailer ! new InitMailer {
    def messages = recipients.map(to => new Message {
      def recipient = to
      def subject = "Through EmailerActor"
      def content = html
      def onSuccess() = println(s"EmailerActor sent to $to")
      // Returning None gives no retry delay, so a failed message is not attempted again.
      def onFailure(ex: Throwable) = { println(s"EmailerActor failed for $to: $ex"); None }
    })
  }
  Emailer ! GroupEmail(recipients, "Through Emailer", html,
    () => println("Emailer sent an email"), () => println("Emailer failed to send an email"))

  println(s"SHA-256: ${Hash.sha256(source)}")
  println(s"By domain: ${recipients.groupByOrdered(_.split("@").last)}")
  log.info(s"Source: $source")

  val deadline = 10.seconds.fromNow
  // Each recipient gets one message from each send path, so three recipients mean waiting for six,
  // polled every 100 ms.
  while (wiser.getMessages.size < 2 * recipients.size && deadline.hasTimeLeft) Thread.sleep(100)
  wiser.getMessages.asScala.foreach(m => println(s"SMTP server received for ${m.getEnvelopeReceiver}: ${m.getMimeMessage.getSubject}"))
  Play.stop(app)
  wiser.stop()
  texy.stop(0)
}

/*
 * An Akka actor sends email messages one at a time and waits out a minimum gap since the previous
 * send. Depending on mode and configuration, each message goes to the Play mailer or is only
 * logged. A batch arrives as InitMailer, and the actor mails each of its messages to itself so
 * they all take the same path as single messages. After a send, the message's own callbacks run; a
 * failure callback may return a delay, after which the scheduler redelivers the same message to
 * this actor.
 */
package play.api.util

import javax.inject.Inject

import akka.actor.{Actor, ActorSystem}
import com.google.inject.AbstractModule
import play.api.libs.concurrent.AkkaGuiceSupport
import play.api.libs.mailer.MailerClient
import play.api.{ Configuration, Environment, Mode }

import scala.collection.Traversable
import scala.concurrent.duration.FiniteDuration
import scala.util.{ Failure, Success, Try }

class EmailerActor @Inject() (configuration: Configuration, system: ActorSystem, environment: Environment, mailer: MailerClient) extends Actor {

  private val log = new Logger("play.api.util.Emailer") with NoDiacritics
  private val logContent = new Logger("play.api.util.EmailContent") with NoDiacritics
  /**
   * Implicit ExecutionContext required by scheduleOnce in doOnFailure.
   */
  implicit private val execution = system.dispatchers.lookup("akka.actor.emailer")
  /**
   * Both required keys are read at construction, so a missing one makes actor creation fail with
   * IllegalArgumentException.
   */
  private val from = configuration.getString("play.mailer.from").getOrElse(throw new IllegalArgumentException("Missing key 'play.mailer.from'."))
  private val forceSend = configuration.getBoolean("play.mailer.force").getOrElse(throw new IllegalArgumentException("Missing key 'play.mailer.force'."))
  private val fakeAddress = configuration.getString("play.mailer.fake")

  /**
   * Epoch millis of the end of the last send; 0 before any send, so the first message never waits.
   */
  private var lastEmail = 0L
  private val interval = 0

  override def receive: Receive = {
    case message: Message   => sendInTimeWindow(doSend(message))
    case message: InitMailer => initialize(message)
  }

  def initialize(init: InitMailer): Unit = {
    log.info(s"Starting Emailer. Loading queue")
    val messages = init.messages
    messages.foreach(self ! _)
    log.info(s"Emailer started. Loaded and schedule ${messages.size} messages.")
  }

  // Keeps at least `interval` milliseconds between two sent emails.
  def sendInTimeWindow(doSend: => Unit) {
    val now = System.currentTimeMillis
    if (lastEmail + interval > now) {
      // Example: lastEmail 1000, interval 500, now 1200 gives a 300 ms sleep, which blocks this
      // actor's thread.
      val wait = lastEmail + interval - now
      log.debug(s"Waiting before sending for ${wait / 1000} seconds.")
      Thread.sleep(wait)
    }
    doSend
    // Stamped after sending, so the gap counts from the end of the previous send.
    lastEmail = System.currentTimeMillis
  }

  /**
   * Chosen once at construction: production mode or play.mailer.force selects the real mailer,
   * otherwise sends are only logged.
   */
  private val doSend: Message => Unit = if (environment.mode == Mode.Prod || forceSend) doRealSend else doFakeSend

  private def doFakeSend(message: Message) = {
    doBeforeSend(message)
    log.info(s"Application is not in production mode. Email won't be sent.")
    // The success path still runs with a placeholder id, so onSuccess callbacks fire outside
    // production too.
    doOnSuccess(message)("unknownId")
  }

  private def doRealSend(message: Message) = {
    doBeforeSend(message)
    // The id returned by mailer.send goes to doOnSuccess; any exception goes to doOnFailure.
    Try(mailer.send(message.toEmail)).fold(doOnSuccess(message))(doOnFailure(message))
  }

  private def doBeforeSend(message: Message) = {
    log.debug(s"Sending an email to '${message.recipient}' with subject '${message.subject}'.")
  }

  private def doOnSuccess(message: Message)(result: String): Unit = {
    log.info(s"Email with subject '${message.subject}' was sent to ${message.recipient}.")
    logContent.debug(s"""|
          |======================================================
          |Recipient:   ${message.recipient}
          |Subject:     ${message.subject}
          |------------------------------------------------------
          |${message.content.grouped(80).mkString("\n")}
          |
          |""".stripMargin)

    // Callback exceptions are logged and not rethrown, so they never leave receive.
    Try(message.onSuccess()).onFailure {
      case e: Throwable => log.error(s"On success in message for '${message.recipient}' failed.", e)
    }

  }

  private def doOnFailure(message: Message): PartialFunction[Throwable, Unit] = {
    case e: Throwable => {
      log.warn(s"Email to ${message.recipient} was not sent due to: ${unwrap(e).getMessage}")
      Try(message.onFailure(e)).onFailure {
        case e: Throwable => log.error(s"On failure in message for '${message.recipient}' failed.", e)
      }.getOrElse(None).fold {
        log.error(s"Email to ${message.recipient} was not sent and there are no other attempts.")
      } { delay =>
        system.scheduler.scheduleOnce(delay, self, message)
        log.info(s"Email to ${message.recipient} was not send but another attempt will be in $delay")
      }
    }
  }

  implicit class RichTry[T](attempt: Try[T]) {
    def fold[A](ifSuccess: (T) => A)(ifFailure: PartialFunction[Throwable, A]): A = attempt match {
      case Success(value) => ifSuccess(value)
      case Failure(ex)    => ifFailure(ex)
    }

    /**
     * Runs the handler only for its side effect on a Failure and returns the original Try
     * unchanged.
     */
    def onFailure(ifFailure: PartialFunction[Throwable, Unit]): Try[T] = {
      attempt.failed.map(ifFailure)
      attempt
    }
  }

  @scala.annotation.tailrec
  private def unwrap(ex: Throwable): Throwable = {
    if (ex.getCause != null)
      unwrap(ex.getCause)
    else
      ex
  }

  implicit class RichMessage(message: Message) {
    def toEmail: play.api.libs.mailer.Email = {
      play.api.libs.mailer.Email(
        subject = message.subject,
        from = from,
        to = Seq(realOrFake(message.recipient)),
        bodyHtml = Some(message.content),
        charset = Some("UTF-8")
      )
    }
  }

  // Replaces the recipient with the configured fake address, if any.
  private val realOrFake: (String) => String = (x) => fakeAddress.map { address =>
    log.info(s"Using fake email $address.")
    address
  }.getOrElse(x)

}

trait InitMailer {
  def messages: Traversable[Message]
}

trait Message {
  def recipient: String

  def subject: String

  def content: String

  def onSuccess(): Unit

  /**
   * None means give up; Some(delay) means retry after that delay.
   */
  def onFailure(ex: Throwable): Option[FiniteDuration]
}

class EmailerModule extends AbstractModule with AkkaGuiceSupport {
  override def configure(): Unit = {
    // Binds the actor under the name "emailer" so it can be injected by that name.
    bindActor[EmailerActor]("emailer")
  }
}

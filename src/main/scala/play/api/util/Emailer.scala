package play.api.util

import play.api.Play.current

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

import play.api.Play
import play.api.libs.concurrent.Akka

import akka.actor.{Actor, Props}

/**
 * Emailer.
 *
 * To generate messages at me@localhost, add
 * {{{
 * smtp {
 *   host=localhost
 *   port=2525
 *   tls=false
 *   mock=false
 *   from=me@localhost
 *   force=false
 * }
 * }}}
 * to conf/application.conf, and start a SubEthaSMTP server, making sure port number matches that in the config.
 *
 * To send emails in test/dev mode, add `force = true`.
 *
 * Possible options:
 *  - fake - fake recipient, in case you want emails to be sent to someone other than the actual recipient
 */
object Emailer {

  import akka.actor._

  /**
   * The system is captured once; `!` replaces both it and the actor after the system has
   * terminated.
   */
  private var system = Akka.system
  private var ref = system.actorOf(Emailer.apply)

  def apply() = Props(classOf[Emailer])

  /**
   * Messages go without a sender unless an implicit ActorRef is in scope.
   */
  def !(message: Any)(implicit sender: ActorRef = Actor.noSender): Unit = {
    // recreate the actor if its actor system has been shut down
    if (system.isTerminated) {
      system = Akka.system
      ref = system.actorOf(Emailer.apply)
    }
    ref ! message
  }
}

class Emailer extends Actor {

  import play.api.libs.mailer.MailerPlugin

  private val log = new Logger("play.api.util.Emailer") with NoDiacritics
  private val logContent = new Logger("play.api.util.EmailContent") with NoDiacritics

  /**
   * Minimum gap in milliseconds between sends; at 0 every email passes the check in process unless
   * the clock moves backwards.
   */
  private def Interval = 0

  /** Sender address. */
  private val from = Play.current.configuration.getString("smtp.from").getOrElse(
    throw new IllegalArgumentException("Missing key 'smtp.from'."))

  /**
   * Sends messages even when the application is not in production mode.
   */
  private val forceSend = Play.current.configuration.getBoolean("smtp.force").getOrElse(
    throw new IllegalArgumentException("Missing key 'smtp.force'."))

  /**
   * Fake email to redirect mails.
   */
  private val fakeAddress = Play.current.configuration.getString("smtp.fake")

  /**
   * Chosen once when the actor is created; outside Prod, emails are only logged unless smtp.force
   * is true.
   */
  private val send: (play.api.libs.mailer.Email => Unit) = {
    play.api.Mode.Prod == play.api.Play.current.mode match {
      case true  => MailerPlugin.send
      case false if forceSend => MailerPlugin.send
      case false => (message: play.api.libs.mailer.Email) => log.info("Application is not in production mode. Email won't be actually sent.")
    }
  }

  private val scheduler = Akka.system.scheduler

  private var lastEmail: Long = 0
  private var queueSize: Long = 0

  override def receive = {

    // Fans out into one Email per recipient so each one passes through the pacing in process.
    case GroupEmail(group, subject, content, onSuccess, onError) =>
      group.foreach { recipient =>
        self ! Email(recipient, subject, content, onSuccess, onError)
      }

    case email: Email =>
      process(email)

    // The queue count drops before re-sending; the email re-enters process and can be postponed
    // again.
    case Postponed(email) =>
      queueSize -= 1
      self ! email
  }

  private def process(email: Email) {
    val now = System.currentTimeMillis
    if (now - lastEmail >= Interval) {
      log.debug(s"Email with subject '${email.subject}' was enqueued for sending to ${email.recipient}.")
      send(email)
      // Read after sending, so the gap is measured from when the send finished.
      lastEmail = System.currentTimeMillis
    } else {
      queueSize = queueSize + 1
      // The n-th queued email waits n × 2 × Interval ms, e.g. 3 × 2 × 500 = 3000 ms for an
      // Interval of 500.
      val postpone = queueSize * (2 * Interval).millis
      scheduler.scheduleOnce(postpone, self, Postponed(email))
      log.trace(s"Email with subject '${email.subject}' for ${email.recipient} was postponed by $postpone.")
    }
  }

  private def send(email: Email) {
    val message = play.api.libs.mailer.Email(
      email.subject,
      from,
      Seq(address(email.recipient)),
      bodyHtml = Some(email.content),
      charset = Some("UTF-8")
    )
    // A failing send is logged and reported through onError instead of escaping the actor.
    Try(send(message)) match {
      case Failure(ex: Throwable) =>
        log.error(s"Email to ${email.recipient} was not sent due to: ${unwrap(ex).getMessage}")
        email.onError()
      case Success(m) =>
        // The recipient list always holds exactly one address, so head never fails.
        log.info(s"Email with subject '${message.subject}' was sent to ${message.to.head}.")
        logContent.debug(
        s"""|
              |======================================================
              |Recipient:   ${email.recipient}
              |Date:        ${org.joda.time.DateTime.now.toString("dd.MM.yyyy HH:mm:ss")}
              |Subject:     ${email.subject}
              |------------------------------------------------------
              |${email.content.grouped(80).mkString("\n")}
              |
              |""".stripMargin)
        email.onSuccess()
    }
  }

  /**
   * When smtp.fake is set, it replaces every recipient.
   */
  private val address: String => String = recipient => {
    fakeAddress.map(fake => {
      log.info(s"Using fake email $fake.")
      fake
    }).getOrElse(recipient)
  }

  /**
   * Follows getCause down to the innermost throwable, whose message is logged.
   */
  @tailrec
  private def unwrap(ex: Throwable): Throwable =
    if (ex.getCause != null) {
      unwrap(ex.getCause)
    } else ex

}

/*
 * Bundles a sequence of recipients with one shared subject, content and pair of callbacks.
 */
package play.api.util

case class GroupEmail(recipients: Seq[String], subject: String, content: String, onSuccess: () => Unit, onError: () => Unit)

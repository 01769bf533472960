/*
 * Wraps one Email in a distinct type, so pattern matches can tell it apart from a plain Email.
 */
package play.api.util

case class PostponedEmail(email: Email)

/*
 * Wraps an email the actor delays, then re-sends on scheduler delivery.
 */
package play.api.util

/**
 * Typed AnyRef, so any message can be wrapped.
 */
case class Postponed(email: AnyRef)

/*
 * Gives each mixing class an accent-stripping logger named application.<SimpleClassName>.
 */
package play.api.util

trait Logging {

  val log = new Logger("application." + this.getClass.getSimpleName.replace("$", "")) with NoDiacritics

}

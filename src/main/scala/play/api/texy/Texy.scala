/*
 * Sends text to an external renderer over HTTP and returns its HTML. The injected configuration
 * supplies the renderer URL and the injected WS client posts a UTF-8 form of the trimmed source
 * plus extra parameters; a non-200 reply fails the returned future.
 */
package play.api.texy

import scala.language.postfixOps

import play.api._

import play.api.libs.ws._
import play.api.http.Writeable
import play.api.mvc.Codec

import play.api.libs.concurrent.Execution
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._

object Texy {

  implicit val context: ExecutionContext = Execution.Implicits.defaultContext

  @javax.inject.Inject
  var configuration: Configuration = _

  @javax.inject.Inject
  var ws: WSClient = _

  /**
   * Lazy, so a missing key throws on the first render call, synchronously rather than inside the
   * future.
   */
  private lazy val texyProvider: String = configuration.getString("texy.url").getOrElse(
    throw new UnexpectedException(Some("Configuration key 'texy.url' is missing. It expects texy renderer url"))
  )

  /**
   * Render Texy format string
   *
   * @param input Input text
   *
   * @return output HTML or exception if status code !== 200
   */
  def render(input: String, params: (String, Any)*): Future[String] = {
    val data = Map("source" -> input.trim)
    ws.url(texyProvider)
      .withHeaders("Accept" -> "text/html")
      .withRequestTimeout(2 seconds)
      .post(data ++ params.toMap.mapValues(_.toString) mapValues { Seq(_) })(Writeable.writeableOf_urlEncodedForm(Codec.utf_8))
      .map { response =>
        if (response.status == 200) {
          response.body
        } else {
          throw new IllegalStateException(s"Texy provider returned status ${response.status}.")
        }
      }
  }

}

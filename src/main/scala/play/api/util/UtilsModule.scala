/*
 * Guice module that binds the Texy singleton object so it can be injected.
 */
package play.api.util

import com.google.inject.AbstractModule
import play.api.texy.Texy

class UtilsModule extends AbstractModule {

  override def configure(): Unit = {
    bind(Texy.getClass.asInstanceOf[Class[Texy.type]]).toInstance(Texy)
  }

}

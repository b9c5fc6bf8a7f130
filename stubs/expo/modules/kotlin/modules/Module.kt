// Stand-in for Expo's module runtime, which can't run on the JVM: only what VectorCallsModule calls.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent

class AppContext(val currentActivity: Activity?, val reactContext: Context?, val onEvent: (String, Map<String, Any?>?) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinition
  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  var onCreate = {}
  var onDestroy = {}
  var onNewIntent: (Intent) -> Unit = {}
  val functions = HashMap<String, (List<Any?>) -> Any?>()

  init { block() }

  fun Name(name: String) { this.name = name }
  /**
   * Ignores the names here, while Expo records them as the events the module can send.
   */
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }
  fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) { functions[name] = { body(it[0] as P0) } }
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) { functions[name] = { body(it[0] as P0, it[1] as P1) } }
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
}

// The start: does the Expo host's part under Robolectric and runs the commands in -Dcalls (README).
package unnamed

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.modules.AppContext
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class VectorCallsExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ShadowLog.stream = System.out
    val module = VectorCallsModule()
    // Events are printed here instead of reaching JavaScript.
    module.appContext = AppContext(activity, activity) { name, body -> println("event $name $body") }
    val definition = module.definition()
    // An unset property yields one empty command, and doubled or trailing semicolons yield more,
    // which the null branch below skips.
    for (command in System.getProperty("calls", "").split(";")) {
      val words = command.split(" ").filter { it.isNotEmpty() }
      when (words.firstOrNull()) {
        null -> {}
        "create" -> definition.onCreate()
        "destroy" -> definition.onDestroy()
        "intent" -> definition.onNewIntent(
          Intent().putExtra("vectorCallId", words.getOrNull(1)).putExtra("vectorCallAction", words.getOrNull(2)))
        "wait" -> ShadowLooper.idleMainLooper(words[1].toLong(), TimeUnit.SECONDS)
        else -> {
          val function = definition.functions[words[0]]
          // Only an exact "true" or "false" becomes a Boolean and every other word stays a String,
          // so "startOutgoing call-1 Bob false" passes [call-1, Bob, false].
          val args = words.drop(1).map { it.toBooleanStrictOrNull() ?: it }
          // Too few words make the stub's handler throw IndexOutOfBoundsException when it reads a
          // missing argument.
          println(if (function == null) "unknown ${words[0]}" else "${words[0]} -> ${function(args)}")
        }
      }
    }
  }
}

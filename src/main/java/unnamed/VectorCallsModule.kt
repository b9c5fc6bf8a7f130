/*
 * Bridges Android call intents and notifications to a JavaScript layer as an Expo module. The
 * module keeps one shared instance while it lives, and new intents carrying a call id go through
 * handleCallIntent, which turns them into a callId/action map passed to CallEvents.emit. The
 * start, connect, answer and end functions only flip the shared isCallActive flag, and several
 * others are empty or return fixed values. The "ready" function drains the shared pendingCalls
 * queue after a delay.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VectorCallsModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("VectorCalls")
    Events("voipToken", "incoming", "incomingFailed", "answer", "end", "mute", "action")

    OnCreate {
      // Only the first created module is stored; a later OnCreate while one is set just logs and
      // keeps the earlier instance.
      instance?.also {
        Log.d("VectorCalls", "awake")
      } ?: run {
        instance = this@VectorCallsModule
      }
    }

    OnDestroy { instance = null }

    OnNewIntent { intent ->
      handleCallIntent(this@VectorCallsModule, intent, appContext.currentActivity)
    }

    // Emits calls that are still queued after one minute
    AsyncFunction("ready") {
      Handler(Looper.getMainLooper()).postDelayed({
        if (pendingCalls.size > 0) {
          Log.d("VectorCalls", "Unhandled pending calls " + pendingCalls)
          // Iterates a snapshot, so clearing the shared list does not disturb the loop.
          val calls = ArrayList(pendingCalls)
          pendingCalls.clear()
          calls.forEach { call ->
            CallEvents.emit(call)
          }
        }
      }, 60000)
    }

    AsyncFunction("showIncoming") { _: String, _: String, _: Boolean -> }
    // Notification id is the hash's low 16 bits plus 23713, giving 23713 to 89248; e.g. hash
    // 0x12345 gives 0x2345 = 9029, so id 32742. The same formula appears in reportEnded and
    // handleCallIntent and must stay identical.
    AsyncFunction("cancelIncoming") { callId: String ->
      appContext.reactContext?.getSystemService(NotificationManager::class.java)
        ?.cancel((callId.hashCode() and 0xFFFF) + 23713)
    }
    AsyncFunction("showWhenLocked") { show: Boolean ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread { activity.setShowWhenLocked(show) }
      }
    }

    AsyncFunction("voipToken") {
      mapOf(
        "callback" to false,
        "callbackDirect" to false,
        "name" to null,
        "appId" to null
      )
    }

    AsyncFunction("reportIncoming") { callId: String, displayName: String, isVideo: Boolean -> }

    AsyncFunction("startOutgoing") { callId: String, displayName: String, isVideo: Boolean ->
      isCallActive = true
    }

    AsyncFunction("connected") { callId: String ->
      isCallActive = true
    }

    AsyncFunction("endCall") { callId: String ->
      isCallActive = false
    }

    AsyncFunction("reportEnded") { callId: String ->
      appContext.reactContext?.getSystemService(NotificationManager::class.java)
        ?.cancel((callId.hashCode() and 0xFFFF) + 23713)
      isCallActive = false
    }

    AsyncFunction("answer") { callId: String ->
      isCallActive = true
    }

    AsyncFunction("ensureAudio") { callId: String -> }

    AsyncFunction("setMuted") { callId: String, muted: Boolean -> }

    AsyncFunction("audioRoutes") {
      mapOf(
        "speakerOn" to false,
        "routes" to emptyList<Map<String, String>>()
      )
    }

    AsyncFunction("setAudioRoute") { identifier: String -> }

    AsyncFunction("setDefaultAudioRoute") { speakerOn: Boolean -> }
  }

  companion object {
    var instance: VectorCallsModule? = null
    /**
     * Set true by startOutgoing, connected and answer, and false by endCall and reportEnded.
     */
    var isCallActive : Boolean = false
    val pendingCalls = ArrayList<Map<String, Any?>>()

    fun handleCallIntent(module: VectorCallsModule, intent: Intent?, activity: Activity?) {
      if (intent != null) {
        intent.getStringExtra("vectorCallId")?.also { callId ->
          val callAction = intent.getStringExtra("vectorCallAction") ?: "show"
          val call = mapOf("callId" to callId, "action" to callAction)
          // Stripping the id means a second pass over the same intent emits nothing.
          intent.removeExtra("vectorCallId")

          if (callAction == "answer") {
            module.appContext.reactContext?.also {
              // Remove the incoming call notification
              it.getSystemService(NotificationManager::class.java)?.cancel((callId.hashCode() and 0xFFFF) + 23713)
            }
          }

          // Skipped when no activity is current; the event is still emitted.
          activity?.runOnUiThread { activity.setShowWhenLocked(true) }
          CallEvents.emit(call)
        }
      }
    }
  }
}

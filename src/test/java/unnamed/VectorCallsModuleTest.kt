/*
 * Drives VectorCallsModule through the stub's ModuleDefinition under Robolectric, recording each
 * sent event as "name body" text and reading back the ids of posted notifications. Before each
 * test the companion's shared state is reset and one notification per call id is posted, so a test
 * can see which ones the module cancels. Tests call the lifecycle hooks and named functions
 * directly, then check the events, the posted ids, isCallActive and the activity's
 * show-when-locked flag.
 */
package unnamed

import android.app.*
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// (hashCode & 0xFFFF) + 23713 of "call-1" and "call-2"
private const val CALL_1 = 48419
private const val CALL_2 = 48420

@RunWith(RobolectricTestRunner::class)
class VectorCallsModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val notifications = activity.getSystemService(NotificationManager::class.java)!!
  private val events = ArrayList<String>()
  private val module = VectorCallsModule().apply {
    appContext = AppContext(activity, activity) { name, body -> events.add("$name $body") }
  }
  private val definition = module.definition()

  @Before
  fun setUp() = with(VectorCallsModule) {
    // The companion's instance, queue and flag outlive each test-class instance, so they are
    // cleared here before every test.
    instance = null
    pendingCalls.clear()
    isCallActive = false
    notifications.notify(CALL_1, Notification())
    notifications.notify(CALL_2, Notification())
  }

  /**
   * An unknown function name makes getValue throw NoSuchElementException.
   */
  private fun call(name: String, vararg args: Any) = definition.functions.getValue(name)(args.toList())

  private fun posted() = notifications.activeNotifications.map { it.id }

  @Test
  fun keepsFirstInstanceUntilDestroyed() {
    assertEquals("VectorCalls", definition.name)
    definition.onCreate()
    VectorCallsModule().definition().onCreate()
    assertSame(module, VectorCallsModule.instance)
    definition.onDestroy()
    assertNull(VectorCallsModule.instance)
  }

  @Test
  fun intentsSendActionEventsOnce() {
    definition.onCreate()
    val answer = Intent().putExtra("vectorCallId", "call-1").putExtra("vectorCallAction", "answer")
    // The test expects the repeated answer intent to send only one event, an id without an action
    // to send "show", and an empty intent to send nothing.
    listOf(answer, answer, Intent().putExtra("vectorCallId", "call-2"), Intent()).forEach(definition.onNewIntent)
    assertEquals(listOf("action {callId=call-1, action=answer}", "action {callId=call-2, action=show}"), events)
    // Only call-1's notification is expected to be cancelled; call-2's stays posted.
    assertEquals(listOf(CALL_2), posted())
    assertTrue(shadowOf(activity).showWhenLocked)
  }

  @Test
  fun readySendsWaitingCallsAfterAMinute() {
    // This intent arrives before onCreate, while instance is null, and the test expects it to stay
    // queued until some time after ready.
    definition.onNewIntent(Intent().putExtra("vectorCallId", "call-1"))
    definition.onCreate()
    call("ready")
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofSeconds(59))
    assertTrue(events.isEmpty())
    // The clock is now 119 s past ready, so delivery is only bounded to between 59 and 119
    // seconds.
    looper.idleFor(Duration.ofMinutes(1))
    assertEquals(listOf("action {callId=call-1, action=show}"), events)
    assertTrue(VectorCallsModule.pendingCalls.isEmpty())
  }

  @Test
  fun cancelIncomingAndShowWhenLocked() {
    call("cancelIncoming", "call-1")
    assertEquals(listOf(CALL_2), posted())
    call("showWhenLocked", true)
    assertTrue(shadowOf(activity).showWhenLocked)
    call("showWhenLocked", false)
    assertFalse(shadowOf(activity).showWhenLocked)
  }

  @Test
  fun callFunctionsSetCallState() = with(VectorCallsModule) {
    call("startOutgoing", "call-1", "Bob", false)
    assertTrue(isCallActive)
    call("endCall", "call-1")
    assertFalse(isCallActive)
    call("connected", "call-1")
    assertTrue(isCallActive)
    call("reportEnded", "call-1")
    assertFalse(isCallActive)
    // By this point call-1's notification is expected to be gone, leaving only CALL_2.
    assertEquals(listOf(CALL_2), posted())
    call("answer", "call-1")
    assertTrue(isCallActive)
  }

  @Test
  fun otherFunctionsResolve() {
    // With no token or app state set up, voipToken is expected to give these default values.
    assertEquals("{callback=false, callbackDirect=false, name=null, appId=null}", call("voipToken").toString())
    assertEquals("{speakerOn=false, routes=[]}", call("audioRoutes").toString())
    call("showIncoming", "call-1", "Bob", false)
    call("reportIncoming", "call-1", "Bob", true)
    call("ensureAudio", "call-1")
    call("setMuted", "call-1", true)
    call("setAudioRoute", "speaker")
    call("setDefaultAudioRoute", true)
    // None of these calls is expected to send an event.
    assertTrue(events.isEmpty())
  }
}

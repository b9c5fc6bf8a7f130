package unnamed

/** Sends a call as the module's "action" event, or queues it while no module instance is stored. */
object CallEvents {
  fun emit(call: Map<String, Any?>) {
    VectorCallsModule.instance?.sendEvent("action", call) ?: VectorCallsModule.pendingCalls.add(call)
  }
}

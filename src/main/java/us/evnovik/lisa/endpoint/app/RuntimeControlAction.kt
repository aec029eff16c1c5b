package us.evnovik.lisa.endpoint.app

import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

/**
 * The operator console's runtime controls; runtimeControlSnapshot says what each one does to the
 * runtime state.
 */
enum class RuntimeControlAction(val title: String, val subtitle: String) {
    /**
     * Declaration order is the order runtimeControlActions returns. RuntimeScreen shows only the
     * first five, so REQUEST_ROLLBACK is left off there when the list is passed unchanged.
     */
    FLUSH_SYNC("Flush sync", "Make the next gateway sync due now"),
    CLEAR_FAULT("Clear fault", "Clear the runtime fault state"),
    RESTART_RUNTIME("Restart runtime", "Restart runtime services and resync"),
    OPTIMIZE_DEVICE("Optimize device", "Refresh protection, sync health and performance"),
    REQUEST_UPGRADE("Request upgrade", "Record an upgrade request for this endpoint"),
    REQUEST_ROLLBACK("Request rollback", "Record a rollback request for this endpoint"),
}

/** One dashboard action per runtime control; choosing it applies the control and saves the state. */
internal fun runtimeControlActions(sessionStore: EndpointSessionStore): List<DashboardActionModel> =
    RuntimeControlAction.entries.map { action ->
        DashboardActionModel(action.title, action.subtitle) { applyRuntimeControl(sessionStore, action) }
    }

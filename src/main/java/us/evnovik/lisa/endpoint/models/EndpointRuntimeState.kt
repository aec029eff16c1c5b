package us.evnovik.lisa.endpoint.models

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EndpointRuntimeState {
  private val state = MutableStateFlow(
    EndpointRuntimeSnapshot(
      mode = "guard",
      lastUpdated = Instant.now().toString()
    )
  )

  val observableState: StateFlow<EndpointRuntimeSnapshot> = state.asStateFlow()

  fun snapshot(): EndpointRuntimeSnapshot = state.value

  /**
   * The read of state.value and the later write are separate steps, so two concurrent updates can
   * each read the same snapshot and one result is lost. lastUpdated is always overwritten
   * with the current time, whatever the transform set.
   */
  fun update(transform: (EndpointRuntimeSnapshot) -> EndpointRuntimeSnapshot): EndpointRuntimeSnapshot {
    val next = transform(state.value).copy(
      lastUpdated = Instant.now().toString()
    )
    state.value = next
    return next
  }
}

package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the holding flag set for as long as the press lasts.
internal suspend fun PressGestureScope.holdConfirmPress(
  holding: MutableState<Boolean>,
  offset: Offset,
) {
  // Set before waiting so the UI reacts as soon as the press starts.
  holding.value = true
  try {
    awaitRelease()
  } finally {
    holding.value = false
  }
}

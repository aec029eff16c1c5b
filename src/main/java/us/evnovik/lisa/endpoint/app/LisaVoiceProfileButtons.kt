/*
 * Renders voice-profile choice buttons inside a caller's flow row, marking the profile whose id
 * matches the selected id with bold text. Clicks only report the profile to the callback, so the
 * caller must recompose with a new selectedProfileId to move the highlight.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile

/** Shows one button per voice profile; the selected profile gets a filled tonal button. */
internal class LisaVoiceProfileButtons(
    private val profiles: List<LisaVoiceProfile>,
    private val selectedProfileId: String,
    private val onAssignProfile: (LisaVoiceProfile) -> Unit,
) {

    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // An empty list draws nothing.
        profiles.forEach { profile ->
            if (profile.profileId == selectedProfileId) {
                // Clicking the already selected profile still fires the callback.
                FilledTonalButton(onClick = { onAssignProfile(profile) }) {
                    FilledProfileLabel(profile = profile)
                }
            } else {
                OutlinedButton(onClick = { onAssignProfile(profile) }) {
                    OutlinedProfileLabel(profile = profile)
                }
            }
        }
    }
}

@Composable
private fun FilledProfileLabel(profile: LisaVoiceProfile) {
    Text(profile.name, fontWeight = FontWeight.Bold)
}

@Composable
private fun OutlinedProfileLabel(profile: LisaVoiceProfile) {
    Text(profile.name)
}

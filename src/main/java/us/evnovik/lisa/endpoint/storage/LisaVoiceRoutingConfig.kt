/*
 * Names the profile id used for acknowledgements, execution updates and long-form speech.
 */
package us.evnovik.lisa.endpoint.storage

data class LisaVoiceRoutingConfig(
    val acknowledgementProfileId: String,
    val executionProfileId: String,
    val longFormProfileId: String
)

package us.evnovik.lisa.endpoint.app.brain

/**
 * One chat reply. BrainClient.chat fills the provider, preview and creator fields, brainChat the
 * assistant message id; the fields the other call does not read keep their defaults.
 */
data class BrainChatResult(
    val reply: String,
    val conversationId: String,
    val assistantMessageId: String = "",
    val provider: String = "",
    val readOnlyPreview: Boolean = false,
    val creatorAction: String? = null,
    val creatorProvider: String? = null,
    val creatorTier: String? = null,
)

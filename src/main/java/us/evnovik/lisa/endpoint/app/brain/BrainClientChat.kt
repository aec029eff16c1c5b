/*
 * Sends one chat message to the brain service's /chat endpoint on the IO dispatcher and maps the
 * JSON reply into a BrainChatResult. Every request targets the private owner collection from
 * BrainConfig and can carry workspace files as path/content pairs.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun brainChat(
    message: String,
    conversationId: String,
    creatorOverride: Boolean,
    forceRole: String,
    profile: String,
    workspaceFiles: List<Pair<String, String>>?,
    baseUrl: String,
    token: String,
): BrainChatResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("message", message)
        .put("conversation_id", conversationId)
        .put("collection_id", BrainConfig.PRIVATE_OWNER_COLLECTION)
        .put("creator_override", creatorOverride)
        .put("force_role", forceRole)
        .put("profile", profile)
    // A null or empty list leaves the workspace_files key out of the body entirely instead of
    // sending an empty array; with twelve files, the first eight in list order are sent and the
    // other four are dropped.
    if (!workspaceFiles.isNullOrEmpty()) {
        val arr = JSONArray()
        // Only the first 8 workspace files are sent
        for ((path, content) in workspaceFiles.take(8)) {
            arr.put(JSONObject().put("path", path).put("content", content))
        }
        body.put("workspace_files", arr)
    }
    val json = BrainClient.postJson("$baseUrl/chat", token, body, 600000)
    // When fields are missing, conversation_id falls back to the id that was sent, while
    // assistant_message_id and reply become empty strings.
    BrainChatResult(
        conversationId = json.optString("conversation_id", conversationId),
        assistantMessageId = json.optString("assistant_message_id", ""),
        reply = json.optString("reply", ""),
    )
}

/*
 * Wraps an HTTP JSON backend in suspend functions that each move to Dispatchers.IO, build a URL
 * from baseUrl with trailing slashes trimmed, send through getJson, postJson, putJson or
 * postJsonNoAuth, and map the reply into result types, falling back to defaults for missing keys.
 * All requests go through readResponse, and the body-carrying ones call writeBody first; between
 * them, connection failures, a 401 and every other non-2xx status become BrainException. login and
 * health send no bearer token, and the token from login is what the other calls expect.
 * buildFleetCards turns the /fleet snapshot into display cards. No state is kept between calls.
 */
package us.evnovik.lisa.endpoint.app.brain

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless singleton. Each public call holds an IO thread for the whole request, so callers
 * should expect BrainException rather than a null result when the server is unreachable or rejects
 * the request.
 */
object BrainClient {
    /**
     * Posts the credentials without an Authorization header. Missing username and display_name
     * fall back to the username that was typed in, and missing flags fall back to false.
     */
    suspend fun login(baseUrl: String, username: String, password: String): BrainLoginResult =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/auth/login"
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
            // The read timeout is 30 seconds; postJsonNoAuth fixes the connect timeout at 15
            // seconds.
            val json = postJsonNoAuth(url, body, timeoutMs = 30_000)
            BrainLoginResult(
                token = json.optString("token").also {
                    // A reply with a missing or blank token counts as a failed login and is thrown
                    // with status 0, so it can be told apart from HTTP failures, which carry their
                    // real code.
                    if (it.isBlank()) throw BrainException("No token in login response", 0)
                },
                username = json.optString("username").ifBlank { username },
                displayName = json.optString("display_name").ifBlank { username },
                allowsCoding = json.optBoolean("allows_coding", false),
                allowsVoice = json.optBoolean("allows_voice", false),
                isCurator = json.optBoolean("is_curator", false),
                persona = json.optString("persona", ""),
                defaultProfile = json.optString("default_profile", "ravyn"),
                privateCollectionId = json.optString("private_collection_id", ""),
                raw = json,
            )
        }

    /**
     * Reads the profile for an existing token. Unlike login, a missing username becomes "?", and
     * displayName falls back to the returned username and then to "?".
     */
    suspend fun me(baseUrl: String, token: String): BrainMe =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/me"
            val json = getJson(url, token, timeoutMs = 15_000)
            BrainMe(
                username = json.optString("username", "?"),
                displayName = json.optString("display_name", json.optString("username", "?")),
                allowsCoding = json.optBoolean("allows_coding", false),
                allowsVoice = json.optBoolean("allows_voice", false),
                isCurator = json.optBoolean("is_curator", false),
                persona = json.optString("persona", ""),
                defaultProfile = json.optString("default_profile", "ravyn"),
                privateCollectionId = json.optString("private_collection_id", ""),
                raw = json,
            )
        }

    suspend fun health(baseUrl: String): BrainHealth =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/health"
            // A null bearer makes getJson skip the Authorization header. With 8_000 the connect
            // timeout stays 8 seconds too, because getJson only caps it at 15 seconds.
            val json = getJson(url, null, timeoutMs = 8_000)
            // coderModel is always null here, and model is read from the "ollama_model" key.
            BrainHealth(
                status = json.optString("status", "unknown"),
                provider = json.optString("active_provider", "?"),
                model = json.optString("ollama_model", ""),
                coderModel = null,
                raw = json,
            )
        }

    /**
     * Sends one chat turn. Optional fields are only added when they are non-blank, or true for
     * creatorOverride, so the server sees the key left out rather than an empty value.
     */
    suspend fun chat(
        baseUrl: String,
        token: String,
        message: String,
        conversationId: String?,
        forceRole: String?,
        profile: String?,
        creatorOverride: Boolean,
        workspaceFiles: List<Pair<String, String>>? = null,
    ): BrainChatResult = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/chat"
        val body = JSONObject().apply {
            put("message", message)
            if (!conversationId.isNullOrBlank()) put("conversation_id", conversationId)
            if (creatorOverride) put("creator_override", true)
            if (!forceRole.isNullOrBlank()) put("force_role", forceRole)
            if (!profile.isNullOrBlank()) put("profile", profile)
            // The array is sent even when every entry is skipped. For example, listOf("" to "x")
            // sends "workspace_files": [].
            if (!workspaceFiles.isNullOrEmpty()) {
                val files = JSONArray()
                for ((path, text) in workspaceFiles) {
                    if (path.isBlank()) continue
                    files.put(JSONObject().put("path", path).put("text", text))
                }
                put("workspace_files", files)
            }
        }
        // A 120-second read timeout leaves room for a slow model reply; the connect timeout is
        // still 15 seconds.
        val json = postJson(url, token, body, timeoutMs = 120_000)
        // The creator fields stay null when the reply has no "creator" object. When the object is
        // present, a missing key inside it becomes "".
        val creatorJson = json.optJSONObject("creator")
        BrainChatResult(
            reply = json.optString("reply", ""),
            provider = json.optString("provider", "unknown"),
            conversationId = json.optString("conversation_id", conversationId ?: ""),
            readOnlyPreview = json.optBoolean("read_only_preview", false),
            creatorAction = creatorJson?.optString("action", ""),
            creatorProvider = creatorJson?.optString("provider", ""),
            creatorTier = creatorJson?.optString("tier", ""),
        )
    }

    suspend fun workspaceRoot(baseUrl: String, token: String): WorkspaceRootResult =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/workspace/root"
            val json = getJson(url, token, timeoutMs = 15_000)
            WorkspaceRootResult(
                root = json.optString("root", ""),
                raw = json,
            )
        }

    suspend fun workspaceTree(
        baseUrl: String,
        token: String,
        path: String = "",
        depth: Int = 0,
    ): WorkspaceTreeResult = withContext(Dispatchers.IO) {
        // path is always sent, even as "path=", while depth is only added when it is positive. For
        // example, path "a b" with depth 2 gives "path=a+b&depth=2", because URLEncoder turns a
        // space into '+'.
        val q = buildString {
            append("path=").append(java.net.URLEncoder.encode(path, "UTF-8"))
            if (depth > 0) append("&depth=").append(depth)
        }
        val url = "${baseUrl.trimEnd('/')}/workspace/tree?$q"
        val json = getJson(url, token, timeoutMs = 20_000)
        val items = mutableListOf<WorkspaceTreeItem>()
        json.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped without an error.
                val o = arr.optJSONObject(i) ?: continue
                items.add(
                    WorkspaceTreeItem(
                        path = o.optString("path", ""),
                        name = o.optString("name", ""),
                        kind = o.optString("kind", "file"),
                        hasChildren = o.optBoolean("hasChildren", false),
                        size = if (o.has("size")) o.optInt("size") else null,
                    ),
                )
            }
        }
        WorkspaceTreeResult(
            root = json.optString("rootAbs", json.optString("root", "")),
            path = json.optString("path", path),
            entries = items.map { WorkspaceTreeEntry(it.path, it.name, it.kind, 0, it.size?.toLong()) },
            truncated = json.optBoolean("truncated", false),
            raw = json,
        )
    }

    suspend fun workspaceFileGet(baseUrl: String, token: String, path: String): WorkspaceFileResult =
        withContext(Dispatchers.IO) {
            // The file path is form-encoded into the query string, so slashes and spaces survive
            // the trip.
            val url = "${baseUrl.trimEnd('/')}/workspace/file?path=" +
                java.net.URLEncoder.encode(path, "UTF-8")
            val json = getJson(url, token, timeoutMs = 30_000)
            WorkspaceFileResult(
                path = json.optString("path", path),
                content = json.optString("text", ""),
                size = json.optLong("size", 0L),
                encoding = json.optString("encoding", "utf-8"),
                raw = json,
            )
        }

    suspend fun workspaceFilePut(
        baseUrl: String,
        token: String,
        path: String,
        content: String,
    ): WorkspaceWriteResult = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/workspace/file"
        // The write sends the whole content in one PUT body under "text", the same key
        // workspaceFileGet reads.
        val body = JSONObject().put("path", path).put("text", content)
        val json = putJson(url, token, body, timeoutMs = 30_000)
        WorkspaceWriteResult(
            path = json.optString("path", path),
            size = json.optLong("size", content.toByteArray().size.toLong()),
            status = json.optString("status", "written"),
            raw = json,
        )
    }

    suspend fun workspaceSearch(
        baseUrl: String,
        token: String,
        query: String,
        path: String = "",
        maxFiles: Int = 20,
    ): WorkspaceSearchResult = withContext(Dispatchers.IO) {
        // All three parameters are always sent, and maxFiles is passed through without bounds
        // checking.
        val q = "query=${java.net.URLEncoder.encode(query, "UTF-8")}" +
            "&path=${java.net.URLEncoder.encode(path, "UTF-8")}" +
            "&max_files=$maxFiles"
        val url = "${baseUrl.trimEnd('/')}/workspace/search?$q"
        val json = getJson(url, token, timeoutMs = 20_000)
        val matches = mutableListOf<WorkspaceSearchMatch>()
        json.optJSONArray("matches")?.let { arr ->
            for (i in 0 until minOf(arr.length(), 80)) {
                val o = arr.optJSONObject(i) ?: continue
                matches.add(
                    WorkspaceSearchMatch(
                        path = o.optString("path", ""),
                        line = o.optInt("line", 0),
                        text = o.optString("text", ""),
                    ),
                )
            }
        }
        WorkspaceSearchResult(
            root = json.optString("root", ""),
            path = json.optString("path", path),
            matches = matches.map { WorkspaceSearchHit(it.path, it.path.substringAfterLast('/'), it.line, null) },
            files = emptyList(),
            raw = json,
        )
    }

    suspend fun tts(baseUrl: String, token: String, text: String): BrainTtsResult =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/tts"
            val body = JSONObject().put("text", text)
            // A 180-second read timeout leaves room for synthesis.
            val json = postJson(url, token, body, timeoutMs = 180_000)
            val audioBase64 = json.optString("audio_base64", "")
            val contentType = json.optString("content_type", "audio/wav")
            // Blank audio gives an empty byte array and a data URL ending in "base64,". Malformed
            // base64 surfaces as IllegalArgumentException from Base64.decode, not as
            // BrainException.
            BrainTtsResult(
                mime = contentType,
                dataUrl = "data:$contentType;base64,$audioBase64",
                audioBytes = android.util.Base64.decode(audioBase64, android.util.Base64.DEFAULT),
            )
        }

    suspend fun fleet(baseUrl: String, token: String): FleetSnapshot =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/fleet"
            val json = getJson(url, token, timeoutMs = 15_000)
            // A blank user becomes null, and brainStatus is null when the reply has no "brain"
            // object. The same json also feeds buildFleetCards.
            FleetSnapshot(
                user = json.optString("user", "").takeIf { it.isNotBlank() },
                brainStatus = json.optJSONObject("brain")?.optString("status"),
                actionsAllowlist = toStringList(json.optJSONArray("actions_allowlist")),
                cards = buildFleetCards(json),
                raw = json,
            )
        }

    suspend fun controlAction(
        baseUrl: String,
        token: String,
        action: String,
    ): ControlActionResult = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/control/action"
        val body = JSONObject().put("action", action)
        val json = postJson(url, token, body, timeoutMs = 15_000)
        ControlActionResult(
            status = json.optString("status", if (json.optBoolean("ok", false)) "ok" else ""),
            action = json.optString("action", action),
            detail = json.optString("detail", ""),
            raw = json,
        )
    }

    suspend fun search(
        baseUrl: String,
        token: String,
        query: String,
        scope: String,
        maxResults: Int = 10,
    ): SearchResult = withContext(Dispatchers.IO) {
        // scope and maxResults travel in the query string, while the query text goes in the JSON
        // body.
        val q = java.net.URLEncoder.encode(scope, "UTF-8")
        val url = "${baseUrl.trimEnd('/')}/search?scope=$q&max_results=$maxResults"
        val body = JSONObject().put("query", query)
        val json = postJson(url, token, body, timeoutMs = 45_000)
        SearchResult(
            scope = json.optString("scope", ""),
            query = json.optString("query", query),
            note = json.optString("answer_text", "").takeIf { it.isNotBlank() },
            results = toStringList(json.optJSONArray("citations")).map { SearchHit(it, it, "", "") },
            raw = json,
        )
    }

    /* ── Live Chat ──────────────────────────────────────────────── */

    suspend fun liveTos(baseUrl: String, token: String): LiveTos =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/tos"
            val json = getJson(url, token, timeoutMs = 15_000)
            LiveTos(
                accepted = json.optBoolean("accepted", false),
                text = json.optString("ack", ""),
                version = json.optString("version", ""),
                acceptedAt = json.optString("accepted_at").ifBlank { null },
            )
        }

    suspend fun liveAcceptTos(baseUrl: String, token: String, version: String): LiveTos =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/tos/accept"
            val body = JSONObject().put("version", version)
            val json = postJson(url, token, body, timeoutMs = 15_000)
            LiveTos(
                accepted = json.optBoolean("accepted", false),
                text = json.optString("ack", ""),
                version = json.optString("version", version),
                acceptedAt = json.optString("accepted_at").ifBlank { null },
            )
        }

    suspend fun liveGetPrefs(baseUrl: String, token: String): LivePrefs =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/prefs"
            parseLivePrefs(getJson(url, token, timeoutMs = 15_000))
        }

    suspend fun liveSetPrefs(
        baseUrl: String,
        token: String,
        videoOptIn: Boolean? = null,
        autoAccept: Boolean? = null,
        caretakerLatch: Boolean? = null,
        revoke: Boolean = false,
    ): LivePrefs =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/prefs"
            // Only arguments that were given are sent, so this is a partial update. revoke is only
            // sent when it is true, and a call with all defaults sends {}.
            val body = JSONObject().apply {
                if (revoke) put("revoke", true)
                if (videoOptIn != null) put("video_opt_in", videoOptIn)
                if (autoAccept != null) put("auto_accept", autoAccept)
                if (caretakerLatch != null) put("caretaker_latch", caretakerLatch)
            }
            parseLivePrefs(putJson(url, token, body, timeoutMs = 15_000))
        }

    suspend fun liveGetHours(baseUrl: String, token: String): LiveHours =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/hours"
            parseLiveHours(getJson(url, token, timeoutMs = 15_000))
        }

    suspend fun liveSetHours(
        baseUrl: String,
        token: String,
        startMinute: Int,
        endMinute: Int,
        tz: String,
        enabled: Boolean,
    ): LiveHours =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/hours"
            // Times are minutes from midnight. For example, 9:00 to 17:30 is start_minute 540 and
            // end_minute 1050.
            val body = JSONObject()
                .put("enabled", enabled)
                .put("start_minute", startMinute)
                .put("end_minute", endMinute)
                .put("tz", tz)
            parseLiveHours(putJson(url, token, body, timeoutMs = 15_000))
        }

    suspend fun livePresence(baseUrl: String, token: String): LivePresence =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/presence"
            val json = getJson(url, token, timeoutMs = 15_000)
            // A missing availability object gives inHours false, and hours is always null here.
            val avail = json.optJSONObject("availability")
            LivePresence(
                peers = toStringList(json.optJSONArray("peer_names"))
                    .map { LivePeer(it, it, true, false, false, false, false) },
                inHours = avail?.optBoolean("available", false) ?: false,
                hours = null,
            )
        }

    suspend fun liveCreateSession(
        baseUrl: String,
        token: String,
        peer: String,
        mode: String = "ptt",
    ): LiveSession =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/sessions"
            val body = JSONObject().put("peer", peer).put("mode", mode)
            parseLiveSession(postJson(url, token, body, timeoutMs = 30_000))
        }

    suspend fun liveActiveSessions(baseUrl: String, token: String): List<LiveSession> =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/sessions/active"
            val json = getJson(url, token, timeoutMs = 15_000)
            // A missing "sessions" array gives an empty list, and entries that are not objects are
            // dropped.
            json.optJSONArray("sessions")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseLiveSession) }
            } ?: emptyList()
        }

    suspend fun liveAcceptSession(baseUrl: String, token: String, sessionId: String): LiveSession =
        withContext(Dispatchers.IO) {
            // sessionId is placed into the path as given, without URL-encoding.
            val url = "${baseUrl.trimEnd('/')}/live/sessions/$sessionId/accept"
            // The body is an empty JSON object "{}", because postJson always writes a payload.
            parseLiveSession(postJson(url, token, JSONObject(), timeoutMs = 30_000))
        }

    suspend fun liveEndSession(baseUrl: String, token: String, sessionId: String): LiveSession =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/sessions/$sessionId/end"
            parseLiveSession(postJson(url, token, JSONObject(), timeoutMs = 30_000))
        }

    suspend fun liveSetMode(
        baseUrl: String,
        token: String,
        sessionId: String,
        mode: String,
    ): LiveSession =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/live/sessions/$sessionId/mode"
            parseLiveSession(postJson(url, token, JSONObject().put("mode", mode), timeoutMs = 30_000))
        }

    /**
     * Shared by liveGetPrefs and liveSetPrefs, so a GET and a PUT yield the same shape. A blank
     * updated_at becomes null.
     */
    internal fun parseLivePrefs(json: JSONObject): LivePrefs = LivePrefs(
        user = json.optString("user", ""),
        videoOptIn = json.optBoolean("video_opt_in", false),
        autoAccept = json.optBoolean("auto_accept", false),
        caretakerLatch = json.optBoolean("caretaker_latch", false),
        tosAccepted = json.optBoolean("tos_accepted", false),
        updatedAt = json.optString("updated_at", "").takeIf { it.isNotBlank() },
    )

    /**
     * The defaults describe the whole day: 0 to 1440 minutes, disabled, and inHours true. A reply
     * with no fields therefore means no time restriction.
     */
    internal fun parseLiveHours(json: JSONObject): LiveHours = LiveHours(
        startMinute = json.optInt("start_minute", 0),
        endMinute = json.optInt("end_minute", 24 * 60),
        tz = json.optString("tz", "America/Los_Angeles"),
        enabled = json.optBoolean("enabled", false),
        inHours = json.optBoolean("in_hours", true),
    )

    /**
     * Shared by every session call. A missing mode reads as "ptt", matching the default in
     * liveCreateSession.
     */
    internal fun parseLiveSession(json: JSONObject): LiveSession = LiveSession(
        id = json.optString("id", ""),
        initiator = json.optString("initiator", ""),
        peer = json.optString("peer", ""),
        mode = json.optString("mode", "ptt"),
        state = json.optString("state", ""),
        autoAccepted = json.optBoolean("auto_accepted", false),
        caretakerForced = json.optBoolean("caretaker_forced", false),
    )

    suspend fun uploadAvatar(
        baseUrl: String,
        token: String,
        filename: String,
        bytes: ByteArray,
        replace: Boolean = true,
    ): AvatarUploadResult = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/avatar/upload"
        // NO_WRAP keeps the base64 on one line inside the JSON string. The encoded copy is about
        // 4/3 the size of the bytes, so a 3 MB file becomes a string of about 4 MB in memory.
        val body = JSONObject()
            .put("filename", filename)
            .put("content_base64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
            .put("replace", replace)
        val json = postJson(url, token, body, timeoutMs = 120_000)
        // Every field stays a raw string. vrmBase64Zstd is passed back still encoded for the
        // caller to unpack.
        AvatarUploadResult(
            dukeId = json.optString("duke_id", ""),
            sourceHash = json.optString("source_hash", ""),
            vrmBase64Zstd = json.optString("vrm_base64_zstd", ""),
            forgeProfile = json.optString("forge_profile", ""),
            forgeVersion = json.optString("forge_version", ""),
        )
    }

    /**
     * Cards are added in a fixed order: Brain, brain-server, Local XTTS, Media, standalone units,
     * Lisa nodes, Actions and Notes, with a raw-keys card only when nothing matched. Later checks
     * look for earlier cards by title, so renaming a title changes which cards get deduplicated.
     */
    internal fun buildFleetCards(root: JSONObject): List<FleetCard> {
        val cards = mutableListOf<FleetCard>()

        root.optJSONObject("brain")?.let { b ->
            cards.add(
                FleetCard(
                    title = "Brain",
                    lines = listOf(
                        "Status" to b.optString("status", "?"),
                        "Provider" to b.optString("provider", "?"),
                        "User" to root.optString("user", "?"),
                    ),
                    ok = b.optString("status") == "ok",
                ),
            )
        }

        root.optJSONObject("brain_server")?.let { s ->
            cards.add(unitCard("brain-server", s))
        }

        // The nested local.brain_server object is used only when the top-level brain_server did
        // not already add a card with the same title.
        root.optJSONObject("local")?.optJSONObject("brain_server")?.let { s ->
            if (cards.none { it.title == "brain-server" }) cards.add(unitCard("brain-server", s))
        }

        root.optJSONObject("local")?.optJSONObject("brain_xtts")?.let { x ->
            cards.add(
                FleetCard(
                    title = "Local XTTS",
                    lines = listOf(
                        "OK" to x.optBoolean("ok").toString(),
                        "URL" to x.optString("url", x.optString("error", "—")),
                    ),
                    ok = x.optBoolean("ok"),
                ),
            )
        }

        root.optJSONObject("media_202")?.let { m ->
            val ollama = m.optJSONObject("ollama")
            val qwen = m.optJSONObject("qwen38_cpu")
            val piper = m.optJSONObject("tts_piper")
            // Rows appear only for the sub-objects that are present, so a card can have from zero
            // to three rows.
            val rows = buildList {
                ollama?.let { add("Ollama" to "${it.optString("state", "?")} active=${it.optBoolean("active")}") }
                qwen?.let { add("Qwen38" to "${it.optString("state", "?")} active=${it.optBoolean("active")}") }
                piper?.let { add("Piper TTS" to if (it.optBoolean("ok")) "ok" else it.optString("error", "down")) }
            }
            cards.add(
                FleetCard(
                    title = "Media .202 (${m.optString("host", "media-202.example")})",
                    lines = rows,
                    ok = listOfNotNull(ollama, qwen).any { it.optBoolean("active") },
                ),
            )
        }

        // Standalone units only when no media card already covers them
        root.optJSONObject("ollama")?.let { o ->
            if (cards.none { it.title.contains("Media", ignoreCase = true) }) cards.add(unitCard("Ollama", o))
        }
        root.optJSONObject("qwen38_cpu")?.let { q ->
            if (cards.none { it.title.contains("Media", ignoreCase = true) }) cards.add(unitCard("Qwen38", q))
        }

        root.optJSONArray("lisa_nodes")?.takeIf { it.length() > 0 }?.let { nodes ->
            val rows = mutableListOf<Pair<String, String>>()
            for (i in 0 until nodes.length()) {
                val n = nodes.optJSONObject(i) ?: continue
                val tcp = n.optJSONObject("tcp")
                // When a "tcp" object is present, its ok flag decides even if "reachable" says
                // otherwise. "reachable" is only read when "tcp" is missing.
                val active = tcp?.optBoolean("ok") ?: n.optBoolean("reachable", false)
                // Each row's value starts with "up" or "down" followed by the host. The ok check
                // below depends on that prefix.
                rows.add(n.optString("name", "node") to "${if (active) "up" else "down"} ${n.optString("host", "")}")
            }
            cards.add(
                FleetCard(
                    title = "Lisa nodes",
                    lines = rows,
                    ok = rows.any { it.second.startsWith("up") },
                ),
            )
        }

        val allow = toStringList(root.optJSONArray("actions_allowlist"))
        if (allow.isNotEmpty()) {
            // This card is always marked ok, and each allowlisted action name becomes its own row.
            cards.add(FleetCard("Actions", allow.map { it to "allowlisted" }, ok = true))
        }

        root.optJSONObject("notes")?.let { n ->
            val rows = n.keys().asSequence().map { it to n.optString(it, "") }.toList()
            if (rows.isNotEmpty()) cards.add(FleetCard("Notes", rows, ok = null))
        }

        // Keeps the screen from being empty. For example, a root of {"a":1,"b":2} yields one row
        // listing "a, b".
        if (cards.isEmpty()) {
            cards.add(
                FleetCard(
                    title = "Fleet",
                    lines = listOf("Raw keys" to root.keys().asSequence().joinToString(", ")),
                    ok = null,
                ),
            )
        }
        return cards
    }

    /**
     * Without a "state" key, the state is derived from active. ok is true when either active or ok
     * is true.
     */
    private fun unitCard(title: String, o: JSONObject): FleetCard = FleetCard(
        title = title,
        lines = listOf(
            "State" to o.optString("state", if (o.optBoolean("active")) "active" else "inactive"),
            "Active" to o.optBoolean("active").toString(),
            "Host" to o.optString("host", "local"),
        ),
        ok = o.optBoolean("active") || o.optBoolean("ok"),
    )

    internal fun getJson(url: String, bearer: String?, timeoutMs: Int): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // The connect timeout is capped at 15 seconds, while the read timeout gets the full
            // value. For example, 20_000 gives connect 15000 and read 20000, and 8_000 gives 8000
            // for both.
            connectTimeout = timeoutMs.coerceAtMost(15_000)
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            if (!bearer.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearer")
            }
        }
        return readResponse(conn)
    }

    internal fun putJson(url: String, token: String, body: JSONObject, timeoutMs: Int): JSONObject {
        // The body is encoded to UTF-8 bytes once, so Content-Length counts bytes rather than
        // characters.
        val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Length", payload.size.toString())
        }
        writeBody(conn, payload)
        return readResponse(conn)
    }

    /**
     * Identical to putJson apart from the method. The payload is written in writeBody before
     * readResponse reads the status.
     */
    internal fun postJson(url: String, token: String, body: JSONObject, timeoutMs: Int): JSONObject {
        val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Length", payload.size.toString())
        }
        writeBody(conn, payload)
        return readResponse(conn)
    }

    /**
     * The same as postJson but without an Authorization header. Only login uses it.
     */
    internal fun postJsonNoAuth(url: String, body: JSONObject, timeoutMs: Int): JSONObject {
        val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Content-Length", payload.size.toString())
        }
        writeBody(conn, payload)
        return readResponse(conn)
    }

    /**
     * Opening the output stream is what connects a request with a body, so a failure here (DNS,
     * refused, connect timeout) becomes the same BrainException as in readResponse.
     */
    private fun writeBody(conn: HttpURLConnection, payload: ByteArray) {
        try {
            // use closes the output stream after writing. The request is then completed by
            // readResponse reading responseCode.
            conn.outputStream.use { it.write(payload) }
        } catch (e: Exception) {
            throw BrainException("Can't reach Brain: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun readResponse(conn: HttpURLConnection): JSONObject {
        // Reading responseCode is what connects and sends a GET and completes a request whose
        // body was written; any failure here (DNS, refused, timeout) becomes a BrainException with
        // no status code.
        val code = try {
            conn.responseCode
        } catch (e: Exception) {
            throw BrainException("Can't reach Brain: ${e.message ?: e.javaClass.simpleName}")
        }
        // Error replies are read from errorStream, which can be null. A null stream becomes an
        // empty raw body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() } ?: ""
        // A 401 is reported with a fixed message that ignores any detail in the body.
        if (code == 401) throw BrainException("Invalid token — paste owner token on Home or Control", code)
        if (code !in 200..299) {
            // Uses the "detail" field of a JSON error body when it is present and non-blank. For
            // example, a 503 with an HTML body becomes "Server error (503)".
            val msg = runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Server error ($code)"
            throw BrainException(msg, code)
        }
        // An empty 2xx body, such as a 204, becomes an empty object, so callers fall back to all
        // their defaults. A body that is not a JSON object throws JSONException, not
        // BrainException.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * A null array gives an empty list, and blank entries are dropped. optString turns numbers
     * into text, so ["a", "", 3] gives ["a", "3"].
     */
    internal fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            arr.optString(i)?.takeIf { it.isNotBlank() }?.let(out::add)
        }
        return out
    }
}

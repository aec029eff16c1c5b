// Stand-in for the LISA brain that BrainClient talks to: health, me, login, search over the text of
// the given folder, control fleet and actions, avatar upload, chat, workspace over the given folder,
// and Live (ToS, prefs, hours, presence, sessions). In-memory state; every answer is computed from
// the request and that state. Users have fixed bearer tokens, checked on every call but /health and
// login. Set `down` to make every route answer 503.
package us.evnovik.lisa.endpoint.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BrainStandIn(val workspace: File, val users: List<User> = listOf(OWNER, USER)) : LocalServer() {
    class User(
        val username: String,
        val password: String,
        val token: String,
        val displayName: String,
        val curator: Boolean,
        val allowsCoding: Boolean,
    )

    class Prefs(var videoOptIn: Boolean = false, var autoAccept: Boolean = false, var caretakerLatch: Boolean = false, var updatedAt: String? = null)
    class Hours(var startMinute: Int = 0, var endMinute: Int = 24 * 60, var tz: String = "UTC", var enabled: Boolean = false)
    class Session(val id: String, val initiator: String, val peer: String, var mode: String, var state: String, val autoAccepted: Boolean)

    companion object {
        val OWNER = User("odinn", "odinn-pass", "odinn-token", "Odinn", curator = true, allowsCoding = true)
        val USER = User("wren", "wren-pass", "wren-token", "Wren", curator = false, allowsCoding = false)
        val ACTIONS = listOf(
            "fleet-ping", "coding-mode", "chat-heavy-mode", "restart-brain",
            "start-qwen", "stop-qwen", "start-ollama", "stop-ollama", "fleet-restart",
        )
        private val MODELS = mapOf("ollama" to "llama3.1:8b", "qwen38_cpu" to "qwen3:8b")
    }

    private enum class Need { NONE, USER, CURATOR, CODER }
    private class Refused(val code: HttpStatusCode, val detail: String) : Exception(detail)

    /** When true every route, /health included, answers 503. */
    @Volatile var down = false

    /** Fleet units and whether each is active; changed by control actions. */
    val units = linkedMapOf("brain_server" to true, "ollama" to true, "qwen38_cpu" to false)
    var mode = "chat"
        private set
    /** Control actions run, in order. */
    val actionsRun = mutableListOf<String>()
    private var pings = 0
    private var restarts = 0
    /** Uploaded avatars by username: file name to bytes. */
    val avatars = mutableMapOf<String, MutableList<Pair<String, ByteArray>>>()
    /** Every request received, as "METHOD /path", routed or not. */
    val requests = java.util.Collections.synchronizedList(mutableListOf<String>())
    /** Chat messages received, by conversation id. */
    val conversations = linkedMapOf<String, MutableList<String>>()
    private var replies = 0

    var tosVersion = "2025.1"
    val tosText = "LISA Live: video sessions are between consenting users only; either side may end one at any time."
    /** Accepted ToS by username: version to time. */
    val tosAccepted = mutableMapOf<String, Pair<String, String>>()
    val prefs = mutableMapOf<String, Prefs>()
    val hours = mutableMapOf<String, Hours>()
    val sessions = linkedMapOf<String, Session>()
    private val lastSeen = mutableMapOf<String, Long>()

    fun user(name: String): User = users.first { it.username == name }

    /** Opens a Live session from initiator to peer; the peer's auto-accept answers it at once. */
    @Synchronized
    fun openSession(initiator: String, peer: String, mode: String = "ptt"): Session {
        val auto = prefs[peer]?.autoAccept == true
        return Session("s${sessions.size + 1}", initiator, peer, mode, if (auto) "active" else "ringing", auto)
            .also { sessions[it.id] = it }
    }

    fun start(port: Int = 0): BrainStandIn {
        serve(port) {
            intercept(ApplicationCallPipeline.Monitoring) { requests += "${call.request.httpMethod.value} ${call.request.path()}" }
            routing {
                api(HttpMethod.Get, "/health", Need.NONE) { _, _, _ ->
                    val provider = if (mode == "coding") "qwen38_cpu" else "ollama"
                    obj(
                        "status" to if (units["brain_server"] == true) "ok" else "degraded",
                        "provider" to provider,
                        "model" to MODELS[provider]?.takeIf { units[provider] == true },
                        "coder_model" to MODELS["qwen38_cpu"]?.takeIf { units["qwen38_cpu"] == true },
                    )
                }
                api(HttpMethod.Post, "/auth/login", Need.NONE) { _, _, body ->
                    val u = users.firstOrNull { it.username == body.str("username") && it.password == body.str("password") }
                        ?: throw Refused(HttpStatusCode.Unauthorized, "Invalid username or password")
                    JsonObject(account(u) + ("token" to JsonPrimitive(u.token)) + ("user" to JsonPrimitive(u.username)))
                }
                api(HttpMethod.Get, "/me") { _, u, _ -> account(u!!) }
                api(HttpMethod.Post, "/search", Need.CURATOR) { call, _, body -> search(call, body) }
                api(HttpMethod.Get, "/control/fleet", Need.CURATOR) { _, u, _ -> fleet(u!!) }
                api(HttpMethod.Post, "/control/action", Need.CURATOR) { _, _, body ->
                    val action = body.str("action").orEmpty()
                    obj("status" to "ok", "action" to action, "detail" to runAction(action))
                }
                api(HttpMethod.Post, "/avatar") { _, u, body ->
                    val images = body["images"]?.jsonArray.orEmpty().map { it.jsonObject }
                    if (images.isEmpty()) throw Refused(HttpStatusCode.BadRequest, "No images")
                    val mine = avatars.getOrPut(u!!.username) { mutableListOf() }
                    if (body.bool("replace") != false) mine.clear()
                    for (img in images) {
                        val bytes = runCatching { Base64.getDecoder().decode(img.str("data").orEmpty()) }.getOrNull()
                        if (bytes == null || bytes.isEmpty()) throw Refused(HttpStatusCode.BadRequest, "Image data is not base64")
                        mine += "${u.username}/${mine.size + 1}-${img.str("filename") ?: "avatar"}" to bytes
                    }
                    obj("status" to "ok", "custom" to true, "avatars" to JsonArray(mine.map { obj("file" to it.first) }))
                }
                api(HttpMethod.Post, "/chat") { _, _, body -> chat(body) }
                workspaceRoutes()
                liveRoutes()
            }
        }
        return this
    }

    private fun Routing.api(
        method: HttpMethod,
        path: String,
        need: Need = Need.USER,
        answer: (ApplicationCall, User?, JsonObject) -> JsonElement,
    ) {
        route(path, method) {
            handle {
                val (code, out) = try {
                    if (down) throw Refused(HttpStatusCode.ServiceUnavailable, "Brain is down")
                    val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
                    val user = users.firstOrNull { it.token == token }
                    when {
                        need == Need.NONE -> Unit
                        user == null -> throw Refused(HttpStatusCode.Unauthorized, "Unknown token")
                        need == Need.CURATOR && !user.curator -> throw Refused(HttpStatusCode.Forbidden, "Curator only")
                        need == Need.CODER && !user.allowsCoding -> throw Refused(HttpStatusCode.Forbidden, "Workspace not allowed for ${user.username}")
                    }
                    val text = if (method == HttpMethod.Get) "" else call.receiveText()
                    val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
                    HttpStatusCode.OK to synchronized(this@BrainStandIn) {
                        user?.let { lastSeen[it.username] = System.currentTimeMillis() }
                        answer(call, user, body)
                    }
                } catch (e: Refused) {
                    e.code to obj("detail" to e.detail)
                }
                call.respondText(out.toString(), ContentType.Application.Json, code)
            }
        }
    }

    private fun account(u: User) = obj(
        "username" to u.username,
        "display_name" to u.displayName,
        "allows_coding" to u.allowsCoding,
        "allows_voice" to true,
        "is_curator" to u.curator,
        "persona" to if (u.curator) "owner" else "friend",
        "default_profile" to if (u.curator) "ravyn" else "wren",
        "private_collection_id" to "private-${u.username}",
    )

    // ── Search: the folder <workspace>/<scope> holds pages by host, e.g. web/news.example/a.txt ──

    private fun search(call: ApplicationCall, body: JsonObject): JsonObject {
        val query = body.str("query").orEmpty().trim()
        val scope = body.str("scope") ?: call.request.queryParameters["scope"] ?: "web"
        val max = body.int("max_results") ?: 10
        if (query.isBlank()) throw Refused(HttpStatusCode.BadRequest, "Query required")
        if (scope != "web" && scope != "darkweb") throw Refused(HttpStatusCode.BadRequest, "Unknown scope $scope")
        val words = query.lowercase().split(Regex("\\s+"))
        val dir = File(workspace, scope)
        val hits = textFiles(dir).mapNotNull { f ->
            val text = f.readText()
            val lower = text.lowercase()
            if (words.any { it !in lower }) return@mapNotNull null
            val score = words.sumOf { lower.split(it).size - 1 }
            val rel = f.relativeTo(dir).invariantSeparatorsPath
            score to obj(
                "title" to (text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(80) ?: f.name),
                "url" to (if (scope == "darkweb") "http://" else "https://") + rel,
                "snippet" to text.lineSequence().first { it.lowercase().contains(words[0]) }.trim(),
                "source" to scope,
            )
        }.sortedByDescending { it.first }.take(max).map { it.second }
        return obj(
            "query" to query,
            "scope" to scope,
            "note" to if (hits.isEmpty()) "No $scope results for \"$query\"" else null,
            "results" to JsonArray(hits),
        )
    }

    // ── Control ──

    private fun unit(name: String) = obj(
        "state" to if (units[name] == true) "active" else "inactive",
        "active" to (units[name] == true),
        "host" to "127.0.0.1",
    )

    private fun fleet(u: User) = obj(
        "user" to u.username,
        "brain" to obj(
            "status" to if (units["brain_server"] == true) "ok" else "down",
            "provider" to if (mode == "coding") "qwen38_cpu" else "ollama",
        ),
        "brain_server" to unit("brain_server"),
        "ollama" to unit("ollama"),
        "qwen38_cpu" to unit("qwen38_cpu"),
        "actions_allowlist" to JsonArray(ACTIONS.map(::JsonPrimitive)),
        "notes" to obj("mode" to mode, "pings" to "$pings", "restarts" to "$restarts"),
    )

    private fun runAction(action: String): String {
        if (action !in ACTIONS) throw Refused(HttpStatusCode.BadRequest, "Action not allowed: $action")
        actionsRun += action
        val unitName = if (action.endsWith("qwen")) "qwen38_cpu" else "ollama"
        return when (action) {
            "fleet-ping" -> "pong #${++pings}: ${units.count { it.value }}/${units.size} units active"
            "coding-mode", "chat-heavy-mode" -> {
                mode = action.removeSuffix("-mode")
                units[if (mode == "coding") "qwen38_cpu" else "ollama"] = true
                "mode $mode"
            }
            "restart-brain" -> {
                units["brain_server"] = true
                "brain restarted (${++restarts})"
            }
            "fleet-restart" -> {
                units.keys.forEach { units[it] = true }
                restarts++
                "fleet restarted: ${units.size} units active"
            }
            else -> {
                units[unitName] = action.startsWith("start")
                "$unitName ${if (units[unitName] == true) "started" else "stopped"}"
            }
        }
    }

    // ── Chat: the reply restates the message, the conversation so far and the files sent; each
    // file comes back in a path-labelled fence, with "replace A with B" from the message applied ──

    private fun chat(body: JsonObject): JsonObject {
        val message = body.str("message").orEmpty()
        if (message.isBlank()) throw Refused(HttpStatusCode.BadRequest, "Message required")
        val id = body.str("conversation_id")?.takeIf { it.isNotBlank() } ?: "c${conversations.size + 1}"
        val history = conversations.getOrPut(id) { mutableListOf() }
        val files = body["workspace_files"]?.jsonArray.orEmpty().map { it.jsonObject }
            .map { (it.str("path") ?: "") to (it.str("content") ?: it.str("text") ?: "") }
        val replace = Regex("replace (\\S+) with (\\S+)", RegexOption.IGNORE_CASE).find(message)
        val reply = buildString {
            append("You said: \"$message\" (message ${history.size + 1} in conversation $id).")
            history.lastOrNull()?.let { append("\nBefore that you said: \"$it\".") }
            if (files.isNotEmpty()) append("\nFiles: " + files.joinToString { "${it.first} (${it.second.lines().size} lines)" })
            for ((path, text) in files) {
                val fixed = replace?.let { text.replace(it.groupValues[1], it.groupValues[2]) } ?: text
                append("\n```text file:$path\n${fixed.removeSuffix("\n")}\n```")
            }
        }
        history += message
        return obj("reply" to reply, "conversation_id" to id, "assistant_message_id" to "m${++replies}", "provider" to "stand-in")
    }

    // ── Workspace over the real folder ──

    private fun resolve(path: String?): File {
        val root = workspace.canonicalFile
        val f = File(root, path.orEmpty()).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator)) {
            throw Refused(HttpStatusCode.BadRequest, "Path outside workspace: $path")
        }
        return f
    }

    private fun rel(f: File) = f.relativeTo(workspace.canonicalFile).invariantSeparatorsPath

    private fun textFiles(dir: File) = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()

    private fun Routing.workspaceRoutes() {
        api(HttpMethod.Get, "/workspace/root", Need.CODER) { _, _, _ -> obj("root" to workspace.canonicalPath) }
        api(HttpMethod.Get, "/workspace/tree", Need.CODER) { call, _, _ ->
            val path = call.request.queryParameters["path"].orEmpty()
            val maxDepth = call.request.queryParameters["depth"]?.toIntOrNull() ?: 0
            val dir = resolve(path)
            if (!dir.isDirectory) throw Refused(HttpStatusCode.NotFound, "No folder $path")
            val entries = mutableListOf<JsonObject>()
            fun walk(d: File, depth: Int) {
                for (f in d.listFiles().orEmpty().sortedBy { it.name }) {
                    if (entries.size >= 500) return
                    entries += obj(
                        "path" to rel(f),
                        "name" to f.name,
                        "type" to if (f.isDirectory) "dir" else "file",
                        "depth" to depth,
                        "size" to if (f.isFile) f.length() else null,
                    )
                    if (f.isDirectory && depth < maxDepth) walk(f, depth + 1)
                }
            }
            walk(dir, 0)
            obj("root" to workspace.canonicalPath, "path" to path, "entries" to JsonArray(entries), "truncated" to (entries.size >= 500))
        }
        api(HttpMethod.Get, "/workspace/file", Need.CODER) { call, _, _ ->
            val f = resolve(call.request.queryParameters["path"])
            if (!f.isFile) throw Refused(HttpStatusCode.NotFound, "No file ${call.request.queryParameters["path"]}")
            obj("path" to rel(f), "content" to f.readText(), "size" to f.length(), "encoding" to "utf-8")
        }
        api(HttpMethod.Put, "/workspace/file", Need.CODER) { _, _, body ->
            val f = resolve(body.str("path"))
            if (f.isDirectory) throw Refused(HttpStatusCode.BadRequest, "${body.str("path")} is a folder")
            f.parentFile.mkdirs()
            f.writeText(body.str("content").orEmpty())
            obj("path" to rel(f), "size" to f.length(), "status" to "written")
        }
        api(HttpMethod.Post, "/workspace/search", Need.CODER) { _, _, body ->
            val query = body.str("query").orEmpty().lowercase()
            if (query.isBlank()) throw Refused(HttpStatusCode.BadRequest, "Query required")
            val dir = resolve(body.str("path"))
            val scored = textFiles(dir).map { f ->
                val text = f.readText().lowercase()
                f to (text.split(query).size - 1 + if (query in f.name.lowercase()) 10 else 0)
            }.filter { it.second > 0 }.sortedByDescending { it.second }.take(body.int("max_files") ?: 20)
            obj(
                "root" to workspace.canonicalPath,
                "path" to body.str("path").orEmpty(),
                "matches" to JsonArray(scored.map { (f, s) -> obj("path" to rel(f), "name" to f.name, "score" to s, "size" to f.length()) }),
                "files" to JsonArray(scored.take(3).map { (f, _) -> obj("path" to rel(f), "content" to f.readText()) }),
            )
        }
    }

    // ── Live ──

    private fun tos(u: User): JsonObject {
        val accepted = tosAccepted[u.username]?.takeIf { it.first == tosVersion }
        return obj("version" to tosVersion, "ack" to tosText, "accepted" to (accepted != null), "accepted_at" to accepted?.second)
    }

    private fun prefsJson(name: String) = prefs.getOrPut(name) { Prefs() }.let {
        obj(
            "user" to name,
            "video_opt_in" to it.videoOptIn,
            "auto_accept" to it.autoAccept,
            "caretaker_latch" to it.caretakerLatch,
            "tos_accepted" to (tosAccepted[name]?.first == tosVersion),
            "updated_at" to it.updatedAt,
        )
    }

    private fun hoursJson(name: String) = hours.getOrPut(name) { Hours() }.let {
        val now = ZonedDateTime.now(ZoneId.of(it.tz)).let { t -> t.hour * 60 + t.minute }
        val inside = if (it.startMinute <= it.endMinute) now in it.startMinute until it.endMinute
        else now >= it.startMinute || now < it.endMinute
        obj(
            "start_minute" to it.startMinute,
            "end_minute" to it.endMinute,
            "tz" to it.tz,
            "enabled" to it.enabled,
            "in_hours" to (!it.enabled || inside),
        )
    }

    private fun sessionJson(s: Session) = obj(
        "id" to s.id,
        "initiator" to s.initiator,
        "peer" to s.peer,
        "mode" to s.mode,
        "state" to s.state,
        "auto_accepted" to s.autoAccepted,
        "caretaker_forced" to false,
    )

    private fun ownSession(call: ApplicationCall, u: User): Session {
        val s = sessions[call.parameters["id"]]
        if (s == null || u.username != s.initiator && u.username != s.peer) {
            throw Refused(HttpStatusCode.NotFound, "No session ${call.parameters["id"]}")
        }
        if (s.state == "ended") throw Refused(HttpStatusCode.Conflict, "Session ${s.id} has ended")
        return s
    }

    private fun Routing.liveRoutes() {
        api(HttpMethod.Get, "/live/tos") { _, u, _ -> tos(u!!) }
        api(HttpMethod.Post, "/live/tos/accept") { _, u, body ->
            val version = body.str("version")
            if (version != tosVersion) throw Refused(HttpStatusCode.Conflict, "ToS version $version is not current ($tosVersion)")
            tosAccepted[u!!.username] = version to Instant.now().toString()
            tos(u)
        }
        api(HttpMethod.Get, "/live/prefs") { _, u, _ -> prefsJson(u!!.username) }
        api(HttpMethod.Put, "/live/prefs") { _, u, body ->
            val p = prefs.getOrPut(u!!.username) { Prefs() }
            if (body.bool("revoke") == true) {
                p.videoOptIn = false
                p.autoAccept = false
                p.caretakerLatch = false
            }
            body.bool("video_opt_in")?.let { p.videoOptIn = it }
            body.bool("auto_accept")?.let { p.autoAccept = it }
            body.bool("caretaker_latch")?.let { p.caretakerLatch = it }
            p.updatedAt = Instant.now().toString()
            prefsJson(u.username)
        }
        api(HttpMethod.Get, "/live/hours") { _, u, _ -> hoursJson(u!!.username) }
        api(HttpMethod.Put, "/live/hours") { _, u, body ->
            val tz = body.str("tz") ?: "UTC"
            if (runCatching { ZoneId.of(tz) }.isFailure) throw Refused(HttpStatusCode.BadRequest, "Unknown time zone $tz")
            val h = hours.getOrPut(u!!.username) { Hours() }
            h.startMinute = body.int("start_minute") ?: h.startMinute
            h.endMinute = body.int("end_minute") ?: h.endMinute
            h.tz = tz
            h.enabled = body.bool("enabled") ?: h.enabled
            hoursJson(u.username)
        }
        api(HttpMethod.Get, "/live/presence") { _, u, _ ->
            val now = System.currentTimeMillis()
            val peers = users.filter { it != u }.map { p ->
                val pj = prefsJson(p.username)
                obj(
                    "username" to p.username,
                    "display_name" to p.displayName,
                    "online" to ((lastSeen[p.username] ?: 0L) > now - 120_000),
                    "video_opt_in" to pj["video_opt_in"],
                    "auto_accept" to pj["auto_accept"],
                    "caretaker_latch" to pj["caretaker_latch"],
                    "tos_accepted" to pj["tos_accepted"],
                )
            }
            val h = hoursJson(u!!.username)
            obj("peers" to JsonArray(peers), "in_hours" to h["in_hours"], "hours" to h)
        }
        api(HttpMethod.Get, "/live/sessions/active") { _, u, _ ->
            val mine = sessions.values.filter { it.state != "ended" && u!!.username in listOf(it.initiator, it.peer) }
            obj("sessions" to JsonArray(mine.map(::sessionJson)))
        }
        api(HttpMethod.Post, "/live/sessions") { _, u, body ->
            val peer = body.str("peer")
            if (users.none { it.username == peer && it != u }) throw Refused(HttpStatusCode.NotFound, "No peer $peer")
            if (tosAccepted[u!!.username]?.first != tosVersion) throw Refused(HttpStatusCode.Forbidden, "Accept the Live ToS first")
            sessionJson(openSession(u.username, peer!!, body.str("mode") ?: "ptt"))
        }
        api(HttpMethod.Post, "/live/sessions/{id}/accept") { call, u, _ ->
            val s = ownSession(call, u!!)
            if (u.username != s.peer) throw Refused(HttpStatusCode.Forbidden, "Only ${s.peer} can accept")
            s.state = "active"
            sessionJson(s)
        }
        api(HttpMethod.Post, "/live/sessions/{id}/mode") { call, u, body ->
            val s = ownSession(call, u!!)
            s.mode = body.str("mode") ?: throw Refused(HttpStatusCode.BadRequest, "Mode required")
            sessionJson(s)
        }
        api(HttpMethod.Post, "/live/sessions/{id}/end") { call, u, _ ->
            val s = ownSession(call, u!!)
            s.state = "ended"
            sessionJson(s)
        }
    }

    // ── JSON ──

    /** A JSON object of the pairs; null values are left out, as org.json reads a JSON null as "null". */
    private fun obj(vararg pairs: Pair<String, Any?>) = buildJsonObject {
        for ((k, v) in pairs) when (v) {
            null -> Unit
            is JsonElement -> put(k, v)
            is String -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
            else -> error("no JSON for $v")
        }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
}

/*
 * Talks to a PHP sync endpoint over plain HttpURLConnection. It cleans a user-typed server
 * address, expands it into an ordered list of candidate base URLs, and has health and pull try
 * each candidate in turn, stopping at the first one that answers with parseable JSON. push sends a
 * snapshot to a single entry of the form base/api.php, which is the same form pull returns in
 * Pulled. Every call goes through request, which runs on the IO dispatcher and sends and reads
 * UTF-8. Non-2xx replies are turned into Chinese messages by httpHint and exceptions by friendly,
 * and the object keeps no state between calls.
 */
package com.dalrarel.todomanager.data

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** PHP 同步服务的薄客户端（GET ?action=health|data，POST ?action=data）。
 *  底层用 HttpURLConnection，零依赖；强制 UTF-8 以正确传输中文。
 *
 *  地址容错：先把用户输入 normalize 成干净 Base，再按候选地址（https↔http 等）逐个尝试，
 *  并把各种连接异常翻译成中文提示。 */
object SyncApi {

    /** 把用户输入归一化成干净 Base：去首尾空白、去掉 ? 与 # 之后的部分，再裁掉匹配到的第一个结尾。 */
    fun normalize(raw: String): String {
        // The query and fragment are cut before trailing slashes are trimmed, so
        // "host/sync/?x=1#y" becomes "host/sync".
        var s = raw.trim().substringBefore('?').substringBefore('#').trimEnd('/')
        for (tail in listOf("", "", "")) {
            if (s.endsWith(tail)) {
                s = s.dropLast(tail.length); break
            }
        }
        // Trailing slashes are trimmed again because removing a suffix can leave a new slash at
        // the end.
        return s.trimEnd('/')
    }

    private fun hasScheme(u: String): Boolean =
        u.startsWith("http://", true) || u.startsWith("https://", true)

    /** 候选基地址（按优先级去重）：带协议时只用原样的协议；未带协议时先 https 再 http；
     *  主机部分带前缀时，再追加去掉前缀后的地址。 */
    fun candidateBases(raw: String): List<String> {
        val base = normalize(raw)
        // An address that is blank after normalizing gives no candidates, and health and pull
        // report that no server address was filled in.
        if (base.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        if (hasScheme(base)) {
            out.add(base)
        } else {  // 未带协议：优先 https，再尝试 http
            // Without a scheme, https is listed first so it is tried before http.
            out.add("https://$base"); out.add("http://$base")
        }
        // 去掉前缀后的地址：带协议时沿用原协议，否则补 https/http
        val rest = base.substringAfter("://")                          // host[/path]
        if (rest.startsWith("www.", true)) {
            val altRest = rest.substring(4)
            val protos = if (hasScheme(base)) listOf(base.substringBefore("://") + "://" + altRest)
            else listOf("https://$altRest", "http://$altRest")
            out.addAll(protos)
        }
        // distinct keeps the first occurrence of each address, so the priority order survives.
        return out.distinct()
    }

    /** 诊断/提示里展示用入口（候选首项）。 */
    fun entryUrl(raw: String): String =
        candidateBases(raw).firstOrNull() ?: ""

    // ── 底层 HTTP（跟随 302、显式禁缓存、把连接阶段异常翻译成中文）──
    private suspend fun request(urlStr: String, method: String = "GET", body: String? = null,
                                connectTimeoutMs: Int = 5_000, readTimeoutMs: Int = 10_000): NetResult =
        withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    // HttpURLConnection does not follow a redirect that switches between http and
                    // https, so such a reply arrives here as a 3xx code.
                    instanceFollowRedirects = true   // 默认 true；显式声明，跟随同协议 301/302
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "TodoManager-Android")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                }
                // 有请求体时先写完再读响应
                if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request, which is why the body must already be
                // written at this point.
                val code = conn.responseCode
                // A non-2xx reply is read from errorStream. If that is null, inputStream is used
                // instead, and if it throws, the catch below turns the exception into a Fail.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Error bodies are read too, so httpHint can pull the server's own message out of
                // them.
                if (code in 200..299) NetResult.Ok(text) else NetResult.Fail(httpHint(code, urlStr, text))
            } catch (e: Exception) {
                // Every exception becomes a Fail, including one thrown by a malformed URL, so
                // callers never see a thrown error from this method.
                NetResult.Fail(friendly(e, urlStr))
            } finally {
                // disconnect is wrapped so that a failure while closing cannot replace the result
                // already produced.
                runCatching { conn?.disconnect() }
            }
        }

    /** 主机名（非法地址时原样返回，避免异常扩散）。 */
    private fun hostOf(urlStr: String): String = runCatching { URL(urlStr).host }.getOrNull() ?: urlStr

    /** HTTP 非 2xx 的失败提示：优先取返回体里的 error 字段，否则把正文剥成文字，再附数据库报错建议。 */
    internal fun httpHint(code: Int, urlStr: String, body: String): String {
        val host = hostOf(urlStr)
        // The JSON "error" field is used first. If the body is not JSON or the field is empty, the
        // body is stripped down to plain text.
        val serverMsg = runCatching { JSONObject(body).optString("error", "") }.getOrDefault("")
            .ifEmpty {
                // Script and style blocks are removed whole before other tags, or their contents
                // would survive. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than
                // "<".
                body.replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("<[^>]+>"), " ").replace("&quot;", "\"").replace("&#39;", "'")
                    .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
            }
        // Only the first 300 characters go through serverErrorHint, and an empty message adds
        // nothing.
        val reason = serverMsg.takeIf { it.isNotEmpty() }?.let { "\n" + serverErrorHint(it.take(300)) }.orEmpty()
        // A 404 gives the host alone, while every other code gives the host followed by the
        // numeric code.
        return when (code) {
            404 -> host + reason
            401, 403, 500, 502, 503 -> "$host$code" + reason
            else -> "$host$code" + reason
        }
    }

    /** 把各种连接异常翻译成中文，让用户一眼看懂哪里不对。 */
    internal fun friendly(e: Throwable, urlStr: String): String {
        val host = hostOf(urlStr)
        val msg = e.message ?: ""
        val m = msg.lowercase()
        // The first matching branch wins, so a message like "SSL handshake timed out" is reported
        // as a timeout, not as a certificate problem.
        return when {
            m.contains("cleartext") ->
                "$host 是 http 明文且被系统拦截（本版本已放行，请升级到最新版 App）"
            e is UnknownHostException || m.contains("unable to resolve host") || m.contains("no address associated") ->
                "找不到服务器 $host"
            e is SocketTimeoutException || m.contains("timed out") || m.contains("timeout") ->
                "$host 连接超时：服务器没响应，或端口 / 防火墙没放行"
            m.contains("ssl") || m.contains("trust anchor") || m.contains("certificate") || m.contains("certpath") ->
                "$host 证书校验失败（自签名或证书域名不匹配）。若服务器没有 https，请在地址里明确写 http://"
            m.contains("connection refused") || m.contains("econnrefused") ->
                "$host 拒绝连接：服务没启动，或端口不通"
            m.contains("failed to connect") || m.contains("network is unreachable") ->
                "$host 连接失败：手机网络不可用"
            else -> host + (e.message ?: e.javaClass.simpleName)
        }
    }

    /** 把服务器/数据库原始报错翻译成可落地的建议（出现在诊断里，用户照着去宝塔里核对 db-config.php）。 */
    private fun serverErrorHint(raw: String): String {
        // At most one hint is appended to the raw text, chosen by the first rule that matches.
        var s = raw
        if (s.contains("Access denied", true))
            s += ""
        else if (s.contains("Unknown column", true) || s.contains("Column not found", true))
            s += "\n→ 表结构和本程序不匹配：db-config.php 指向的库里已经存在同名的旧表（tasks / settings），而建表语句对已存在的表不会做任何改动。\n→ 最省事的修法：宝塔里新建一个**空的**数据库，把 db-config.php 的 database 改成新库名（user / password 也换成新库的），程序会自动建好正确的表。"
        else if (s.contains("doesn't exist", true) || s.contains("Base table or view not found", true))
            s += "\n→ 数据表不存在。确认 db-config.php 里的 database 是本程序自己的库（首次访问会自动建表）"
        else if (s.contains("Unknown database", true))
            s += "\n→ db-config.php 里的 database 名字写错了"
        else if (s.contains("MySQL", true) && s.contains("connect", true))
            s += ""
        return s
    }

    /** 连通性自检 + 识别可用地址（逐个候选尝试）。 */
    suspend fun health(raw: String): Triple<String, String, String?> {    // (base, dbInfo, error)
        val cands = candidateBases(raw)
        if (cands.isEmpty()) return Triple("", "", "未填写服务器地址")
        var lastError = ""
        for (base in cands) {
            // These timeouts are shorter than request's defaults (4 s and 6 s instead of 5 s and
            // 10 s), because several candidates may be probed one after another.
            when (val r = request("$base/api.php?action=health", connectTimeoutMs = 4_000, readTimeoutMs = 6_000)) {
                is NetResult.Fail -> lastError = r.message
                is NetResult.Ok -> {
                    val o = runCatching { JSONObject(r.text) }.getOrNull()
                    if (o != null) {
                        // The first candidate that returns valid JSON ends the search even when
                        // "ok" is false, so later candidates are not tried.
                        return if (o.optBoolean("ok", false))
                            Triple(base, o.optString("db", ""), null)
                        else Triple(base, "", serverErrorHint(o.optString("error", "")))
                    } else {
                        lastError = "$base 返回的不是合法 JSON（可能不是 api.php，或服务器上有防火墙拦截页）"
                    }
                }
            }
        }
        // When every candidate fails, only the last candidate's error is returned.
        return Triple("", "", lastError)
    }

    /** 拉取快照（groups + tasks + tombstones）。
     *  成功时返回 Pair(Pulled, null)；失败返回 Pair(null, 中文原因)。 */
    suspend fun pull(raw: String): Pair<Pulled?, String?> {
        val cands = candidateBases(raw)
        if (cands.isEmpty()) return null to "未填写服务器地址"
        var lastError = ""
        for (base in cands) {
            val entry = "$base/api.php"
            when (val r = request("$entry?action=data")) {
                is NetResult.Fail -> lastError = r.message
                is NetResult.Ok -> {
                    val o = runCatching { JSONObject(r.text) }.getOrNull()
                    if (o != null) {
                        o.optString("error", "").takeIf { it.isNotEmpty() }?.let {
                            // A server-reported error returns at once, with the hint followed by
                            // the base, and the remaining candidates are skipped.
                            return null to serverErrorHint(it) + base
                        }
                        val groups = ArrayList<GroupEntity>()
                        val ga = o.optJSONArray("groups")
                        // Array items that are not objects, or that have an empty id, are skipped.
                        // A missing updatedAt is still passed to TaskEntity.toMillis as an empty
                        // string.
                        if (ga != null) for (i in 0 until ga.length()) ga.optJSONObject(i)?.let { g ->
                            val id = g.optString("id"); if (id.isEmpty()) return@let
                            groups.add(GroupEntity(id, g.optString("name", ""), g.optString("color", ""),
                                g.optString("icon", ""), updatedAtMs = TaskEntity.toMillis(g.optString("updatedAt", ""))))
                        }
                        val tasks = ArrayList<TaskEntity>()
                        val arr = o.optJSONArray("tasks")
                        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { j ->
                            if (j.optString("id").isEmpty()) return@let
                            tasks.add(TaskEntity.fromJson(j))
                        }
                        val tombs = ArrayList<Tombstone>()
                        o.optJSONArray("tombstones")?.let { ta ->
                            for (i in 0 until ta.length()) ta.optJSONObject(i)?.let { t ->
                                val kind = t.optString("kind"); val id = t.optString("id"); val at = t.optLong("at", 0)
                                // A tombstone is kept only if its id is non-empty, its timestamp
                                // is positive and its kind is "task" or "group"; anything else is
                                // dropped without notice.
                                if (id.isEmpty() || at <= 0 || (kind != "task" && kind != "group")) return@let
                                tombs.add(Tombstone(kind, id, at))
                            }
                        }
                        // The entry that worked (base/api.php) is returned along with the
                        // snapshot, so a later push can target the same address.
                        return Pulled(RemoteSnapshot(groups, tasks, tombs), entry, base) to null
                    } else lastError = "$base 返回的不是合法 JSON（请确认地址指向 api.php 所在目录）"
                }
            }
        }
        return null to lastError
    }

    /** 推送快照到指定入口。失败返回原因，成功 null。 */
    suspend fun push(entry: String, snap: RemoteSnapshot): String? {
        // push tries only this one entry, with no candidate fallback.
        if (entry.isEmpty()) return "未填写服务器地址"
        val groupsArr = JSONArray().apply {
            // Only groups with deleted == 0 are sent as rows, and only id, name, color and icon go
            // out; updatedAtMs is not sent.
            snap.groups.filter { it.deleted == 0 }.forEach { g ->
                put(JSONObject().apply {
                    put("id", g.id); put("name", g.name); put("color", g.color); put("icon", g.icon)
                })
            }
        }
        // Tasks are filtered on deleted == 0 in the same way, and each one is serialized by its
        // own toJson.
        val arr = JSONArray().apply { snap.tasks.filter { it.deleted == 0 }.forEach { put(it.toJson()) } }
        val tombArr = JSONArray().apply {
            // Tombstones pass the same validity rules that pull applies when it reads them.
            snap.tombstones.filter { it.id.isNotEmpty() && it.at > 0 && (it.kind == "task" || it.kind == "group") }
                .forEach { ts -> put(JSONObject().apply { put("kind", ts.kind); put("id", ts.id); put("at", ts.at) }) }
        }
        val body = JSONObject().apply { put("groups", groupsArr); put("tasks", arr); put("tombstones", tombArr) }.toString()
        // The read timeout here is 20 s instead of the default 10 s.
        return when (val r = request("$entry?action=data", "POST", body, readTimeoutMs = 20_000)) {
            is NetResult.Fail -> r.message
            is NetResult.Ok -> if (r.text.contains("\"ok\":false")) r.text.take(180) else null
            else -> null
        }
    }
}

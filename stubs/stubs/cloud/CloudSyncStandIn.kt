// Stand-in for the app maker's cloud sync server (the API at ApiConfig.URL that CloudSyncService
// calls), which can't be reached from here. It serves the same paths over HTTPS on this machine's
// loopback address and keeps accounts, passwords, tokens, each account's state and version, the
// mails it would send and the feedback it received, in memory. Its certificate (localhost,
// 127.0.0.1) is made by the build with the JDK's keytool (pom.xml, cloud-standin-certificate) into
// the key store that the test JVM is given as its javax.net.ssl.trustStore, so the app trusts it.
// Start it with CloudSyncStandIn.start() and point the app at CloudSyncStandIn.url (the
// motolog.api.url system property that MainActivity reads).
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class CloudSyncStandIn private constructor(private val server: HttpsServer) : AutoCloseable {
    /** An account: its password, and the state and version it last uploaded. */
    class Account(val id: String, val email: String, val password: String) {
        var state: JSONObject? = null
        var version: Long = 0L
        var contentHash: String = ""
    }

    /** A mail the server would have sent: kind is "verification" or "recovery". */
    data class Mail(val to: String, val kind: String)

    /** One feedback post as received. */
    data class Feedback(val content: String, val contact: String, val diagnostics: JSONObject?)

    private val accountsByEmail = LinkedHashMap<String, Account>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val sentMails = ArrayList<Mail>()
    private val receivedFeedback = ArrayList<Feedback>()

    val url: String get() = "https://localhost:${server.address.port}"

    val accounts: List<Account> @Synchronized get() = accountsByEmail.values.toList()
    val mails: List<Mail> @Synchronized get() = sentMails.toList()
    val feedback: List<Feedback> @Synchronized get() = receivedFeedback.toList()

    @Synchronized
    fun account(email: String): Account? = accountsByEmail[email.lowercase()]

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val body: JSONObject)

    private fun ok(body: JSONObject = JSONObject()) = Answer(200, body)

    private fun error(status: Int, code: String, extra: JSONObject = JSONObject()) = Answer(status, extra.put("error", code))

    @Synchronized
    private fun route(method: String, path: String, token: String?, body: JSONObject): Answer {
        val email = body.optString("email").trim().lowercase()
        return when ("$method $path") {
            "POST /auth/signup" -> when {
                email.isEmpty() -> error(400, "email_required")
                body.optString("password").length < 6 -> error(422, "weak_password")
                email in accountsByEmail -> error(400, "user_already_exists")
                else -> {
                    val account = Account(UUID.randomUUID().toString(), email, body.optString("password"))
                    accountsByEmail[email] = account
                    sentMails += Mail(email, "verification")
                    ok(newSession(account))
                }
            }
            "POST /auth/login" -> {
                val account = accountsByEmail[email]
                if (account == null || account.password != body.optString("password")) {
                    error(400, "invalid_credentials")
                } else {
                    ok(newSession(account))
                }
            }
            "POST /auth/refresh" -> {
                val owner = refreshTokens.remove(body.optString("refresh_token"))
                val account = owner?.let(accountsByEmail::get)
                if (account == null) error(401, "invalid_refresh_token") else ok(newSession(account))
            }
            "POST /auth/resend", "POST /auth/recover" -> {
                if (email.isEmpty()) return error(400, "email_required")
                // Like a real server, an unknown address gets the same answer and no mail.
                if (email in accountsByEmail) sentMails += Mail(email, if (path == "/auth/resend") "verification" else "recovery")
                ok()
            }
            "GET /health" -> ok(JSONObject().put("status", "ok").put("accounts", accountsByEmail.size))
            "POST /feedback" -> {
                val content = body.optString("content")
                if (content.isBlank()) return error(400, "content_required")
                receivedFeedback += Feedback(content, body.optString("contact"), body.optJSONObject("diagnostics"))
                ok(JSONObject().put("id", receivedFeedback.size))
            }
            "GET /state", "POST /state", "POST /account/delete" -> {
                if (token == null) return error(401, "missing_token")
                val account = accessTokens[token]?.let(accountsByEmail::get) ?: return error(401, "invalid_token")
                when (method) {
                    "GET" -> ok(stateAnswer(account).put("state", account.state ?: JSONObject.NULL))
                    else -> if (path == "/account/delete") deleteAccount(account) else uploadState(account, body)
                }
            }
            else -> error(404, "not_found")
        }
    }

    private fun uploadState(account: Account, body: JSONObject): Answer {
        val state = body.optJSONObject("state") ?: return error(400, "state_required")
        val expected = body.optLong("expectedVersion", -1L)
        if (!body.optBoolean("force") && expected != account.version) {
            return error(409, "version_conflict", stateAnswer(account).put("currentVersion", account.version))
        }
        account.state = state
        account.version += 1
        account.contentHash = body.optString("contentHash")
        return ok(stateAnswer(account))
    }

    private fun deleteAccount(account: Account): Answer {
        accountsByEmail.remove(account.email)
        accessTokens.values.removeAll { it == account.email }
        refreshTokens.values.removeAll { it == account.email }
        return ok()
    }

    private fun stateAnswer(account: Account) =
        JSONObject().put("version", account.version).put("contentHash", account.contentHash)

    private fun newSession(account: Account): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account.email
        refreshTokens[refresh] = account.email
        return JSONObject()
            .put("access_token", access)
            .put("refresh_token", refresh)
            .put("token_type", "bearer")
            .put("user", JSONObject().put("id", account.id).put("email", account.email))
    }

    private fun handle(exchange: HttpExchange) {
        val answer = runCatching {
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            route(exchange.requestMethod, exchange.requestURI.path, token, if (raw.isBlank()) JSONObject() else JSONObject(raw))
        }.getOrElse { error(400, "bad_request") }
        val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a stand-in on a free loopback port, with the key that the JVM's trust store holds. */
        fun start(): CloudSyncStandIn {
            val path = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "javax.net.ssl.trustStore is not set" }
            val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            // The default TLS provider: Conscrypt under Robolectric, where the JDK's own TLS fails to start.
            val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            val standIn = CloudSyncStandIn(server)
            server.createContext("/") { exchange -> standIn.handle(exchange) }
            server.start()
            return standIn
        }
    }
}

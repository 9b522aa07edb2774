/*
 * Talks to a JSON HTTP backend for sign-in, sign-up, token refresh, account email flows, feedback,
 * health checks, account deletion and versioned upload and download of the app state. Each suspend
 * call switches to the IO dispatcher, calls ensureConfigured inside runCatching, and sends its
 * request through http, so callers get a Result instead of a thrown exception. http builds the
 * request with buildRequest and tries each client in clientAttempts in turn until one returns a
 * response. A transport failure moves on to the next client, while any non-2xx status ends the
 * loop at once as a CloudRequestException carrying the status code, which upload turns into a
 * Conflict on 409.
 */
package ren.ahren.motomaintenance

import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.TlsVersion
import org.json.JSONObject

object CloudSyncService {
    /**
     * Result of a download: a null state with parseFailed false means the server has no state
     * stored, while a null state with parseFailed true means a state was sent but could not be
     * read. version is 0 when the response omits it.
     */
    data class CloudStateSnapshot(
        val state: AppState?,
        val version: Long,
        val parseFailed: Boolean = false,
        val contentHash: String = ""
    )

    /**
     * Upload either succeeds with the server's new version or reports the version the server
     * currently holds when the expected version no longer matches.
     */
    sealed interface UploadOutcome {
        data class Success(
            val version: Long,
            val contentHash: String = ""
        ) : UploadOutcome
        data class Conflict(
            val currentVersion: Long,
            val contentHash: String = ""
        ) : UploadOutcome
    }

    const val NETWORK_CLIENT = ""

    /**
     * statusCode is set only when the server actually answered with an error status; it stays null
     * when every client failed at the transport level.
     */
    class CloudRequestException(
        message: String,
        val method: String,
        val path: String,
        val url: String,
        val networkClient: String = NETWORK_CLIENT,
        val statusCode: Int? = null,
        cause: Throwable? = null
    ) : Exception(message, cause)

    /**
     * One named client configuration; name is only copied into error text to show which strategy
     * failed.
     */
    private data class NetworkAttempt(
        val name: String,
        val client: OkHttpClient
    )

    private val ipv4FirstDns = object : Dns {
        /**
         * sortedBy is a stable sort, so only the address family changes the order: [v6a, v4a, v6b,
         * v4b] becomes [v4a, v4b, v6a, v6b].
         */
        override fun lookup(hostname: String): List<InetAddress> =
            Dns.SYSTEM.lookup(hostname).sortedBy { address -> if (address is Inet4Address) 0 else 1 }
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Every attempt starts from a fresh builder with the same timeouts, and clientAttempts then
     * adds its fallback settings on top.
     */
    private fun baseClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
    }

    // Tried in order; later clients fall back to more conservative network settings.
    private val clientAttempts =
        listOf(
            NetworkAttempt(NETWORK_CLIENT, baseClientBuilder().build()),
            NetworkAttempt(
                NETWORK_CLIENT,
                baseClientBuilder()
                    .dns(ipv4FirstDns)
                    .protocols(listOf(Protocol.HTTP_1_1))
                    .build()
            ),
            NetworkAttempt(
                "TLS1.2兼容+IPv4优先+HTTP1.1",
                baseClientBuilder()
                    .dns(ipv4FirstDns)
                    .protocols(listOf(Protocol.HTTP_1_1))
                    .connectionSpecs(
                        listOf(
                            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_2)
                                .build()
                        )
                    )
                    .build()
            )
        )

    /**
     * Runs on Dispatchers.IO because http blocks on OkHttp's synchronous execute.
     */
    suspend fun signIn(
        email: String,
        password: String
    ): Result<CloudSession> = withContext(Dispatchers.IO) {
        requestSession(
            path = "/auth/login",
            body = JSONObject().put("email", email).put("password", password)
        )
    }

    suspend fun signUp(
        email: String,
        password: String,
        turnstileToken: String? = null
    ): Result<CloudSession?> = withContext(Dispatchers.IO) {
        // Sign-up may legitimately return no session, so it uses the optional variant instead of
        // requestSession.
        requestOptionalSession(
            path = "/auth/signup",
            body = JSONObject().put("email", email).put("password", password),
            turnstileToken = turnstileToken
        )
    }

    suspend fun refresh(session: CloudSession): Result<CloudSession> = withContext(Dispatchers.IO) {
        // The server issues a whole new session; the caller is expected to replace the old one
        // with the returned value.
        requestSession(
            path = "/auth/refresh",
            body = JSONObject().put("refresh_token", session.refreshToken)
        )
    }

    suspend fun resendVerification(email: String, turnstileToken: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            // The response body is ignored; only a 2xx status matters, and anything else fails the
            // Result.
            http(
                path = "/auth/resend",
                method = "POST",
                token = null,
                turnstileToken = turnstileToken,
                body = JSONObject().put("email", email).toString()
            )
            Unit
        }
    }

    suspend fun sendPasswordReset(email: String, turnstileToken: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            http(
                path = "/auth/recover",
                method = "POST",
                token = null,
                turnstileToken = turnstileToken,
                body = JSONObject().put("email", email).toString()
            )
            Unit
        }
    }

    suspend fun healthCheck(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            // The response text is appended directly after the health URL in the returned message.
            val response = http(
                path = "/health",
                method = "GET",
                token = null
            )
            "云同步连接正常\n${ApiConfig.URL.trimEnd('/')}/health${response}"
        }
    }

    suspend fun submitFeedback(
        content: String,
        contact: String,
        diagnostics: JSONObject?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            val body = JSONObject()
                .put("content", content)
                .put("contact", contact)
            // The diagnostics key is left out entirely when null, rather than being sent as JSON
            // null.
            if (diagnostics != null) body.put("diagnostics", diagnostics)
            // Sent without an access token, so feedback works while signed out.
            http(
                path = "/feedback",
                method = "POST",
                token = null,
                body = body.toString()
            )
            Unit
        }
    }

    suspend fun upload(
        session: CloudSession,
        state: AppState,
        expectedVersion: Long,
        force: Boolean
    ): Result<UploadOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            // The same stateJson object is both sent and hashed, so the hash always describes
            // exactly the state in the body.
            val stateJson = MaintenanceStorage.toCloudJson(state)
            val bodyJson = JSONObject()
                .put("state", stateJson)
                .put("expectedVersion", expectedVersion)
                .put("force", force)
                .put("contentHash", canonicalJsonSha256(stateJson))
            try {
                val response = JSONObject(
                    http(
                        path = "/state",
                        method = "POST",
                        token = session.accessToken,
                        body = bodyJson.toString()
                    )
                )
                // If the server omits version, the new version is assumed to be one past the
                // expected one, e.g. expectedVersion 4 gives 5.
                UploadOutcome.Success(
                    version = response.optLong("version", expectedVersion + 1L),
                    contentHash = response.optString("contentHash").orEmpty()
                )
            } catch (error: CloudRequestException) {
                // Only 409 is treated as a conflict; other statuses, and transport failures with a
                // null status, fail the Result.
                if (error.statusCode != 409) throw error
                // The exception message is the server's response text, or "HTTP 409" when that
                // body was blank, and that is what gets parsed into the conflict.
                parseCloudUploadConflict(error.message.orEmpty())
            }
        }
    }

    suspend fun download(session: CloudSession): Result<CloudStateSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            parseDownloadResponse(
                http(
                    path = "/state",
                    method = "GET",
                    token = session.accessToken
                )
            )
        }
    }

    /**
     * Internal so it can be exercised without a network call.
     */
    internal fun parseDownloadResponse(raw: String): CloudStateSnapshot {
        val response = JSONObject(raw)
        val version = response.optLong("version", 0L)
        val contentHash = response.optString("contentHash").orEmpty()
        // An absent or JSON-null state means the account has no saved state yet, which is not a
        // parse failure.
        if (!response.has("state") || response.isNull("state")) {
            return CloudStateSnapshot(state = null, version = version, contentHash = contentHash)
        }

        // A state that is present but not a JSON object, such as a string, is reported as a parse
        // failure.
        val stateObject = response.optJSONObject("state")
            ?: return CloudStateSnapshot(state = null, version = version, parseFailed = true, contentHash = contentHash)

        // The object is serialized again so it can go through the same parser used for stored
        // state.
        val state = MaintenanceStorage.parseCloudState(stateObject.toString())
            ?: return CloudStateSnapshot(state = null, version = version, parseFailed = true, contentHash = contentHash)

        return CloudStateSnapshot(state = state, version = version, parseFailed = false, contentHash = contentHash)
    }

    suspend fun deleteAccount(session: CloudSession): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureConfigured()
            // Sends an empty JSON object so the POST carries a JSON body.
            http(
                path = "/account/delete",
                method = "POST",
                token = session.accessToken,
                body = JSONObject().toString()
            )
            Unit
        }
    }

    private fun requestSession(
        path: String,
        body: JSONObject
    ): Result<CloudSession> {
        return runCatching {
            ensureConfigured()
            val response = JSONObject(
                http(
                    path = path,
                    method = "POST",
                    token = null,
                    body = body.toString()
                )
            )
            // Missing user, id or access_token makes the getters throw JSONException, which
            // runCatching turns into a failed Result.
            response.toCloudSession()
        }
    }

    private fun requestOptionalSession(
        path: String,
        body: JSONObject,
        turnstileToken: String? = null
    ): Result<CloudSession?> {
        return runCatching {
            ensureConfigured()
            val response = JSONObject(
                http(
                    path = path,
                    method = "POST",
                    token = null,
                    turnstileToken = turnstileToken,
                    body = body.toString()
                )
            )
            // A sign-up reply without an access token yields a successful Result holding null
            // instead of an error.
            if (!response.has("access_token") || response.isNull("access_token")) {
                null
            } else {
                response.toCloudSession()
            }
        }
    }

    /**
     * refresh_token is read with optString, so a reply without one still produces a session, with
     * an empty refresh token.
     */
    private fun JSONObject.toCloudSession(): CloudSession {
        val user = getJSONObject("user")
        return CloudSession(
            user.getString("id"),
            getString("access_token"),
            optString("refresh_token")
        )
    }

    fun ensureConfigured() {
        // check throws IllegalStateException; each caller runs this inside runCatching, so it
        // surfaces as a failed Result before any network work.
        check(ApiConfig.isConfigured()) { "请先配置 API 服务地址" }
    }

    /**
     * Works on the message text; because http uses the server's response body as the message,
     * error codes the server writes into that body are matched here, in any letter case.
     */
    fun isAuthExpired(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        return message.contains("invalid_refresh_token", ignoreCase = true) ||
            message.contains("missing_token", ignoreCase = true) ||
            message.contains("invalid_token", ignoreCase = true)
    }

    /**
     * Blocking call that returns the response body on any 2xx status; it must not run on the main
     * thread, which is why the suspend wrappers move to Dispatchers.IO.
     */
    fun http(
        path: String,
        method: String,
        token: String? = null,
        turnstileToken: String? = null,
        body: String? = null,
        callTimeoutSeconds: Long? = null
    ): String {
        val url = ApiConfig.URL.trimEnd('/') + path
        val failures = mutableListOf<String>()
        for (attempt in clientAttempts) {
            try {
                // A per-call timeout needs its own client, so it is derived from the attempt's
                // client with newBuilder instead of changing the shared one.
                val callClient = if (callTimeoutSeconds == null) {
                    attempt.client
                } else {
                    attempt.client.newBuilder()
                        .callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
                        .build()
                }
                val request = buildRequest(
                    url = url,
                    method = method,
                    token = token,
                    turnstileToken = turnstileToken,
                    jsonBody = body
                )
                // use closes the response on every path, including the early return below.
                callClient.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        return responseText
                    }
                    // An HTTP error proves the server was reached, so it is thrown straight out
                    // instead of trying a more conservative client.
                    throw CloudRequestException(
                        message = responseText.ifBlank { "HTTP ${response.code}" },
                        method = method.uppercase(Locale.ROOT),
                        path = path,
                        url = url,
                        networkClient = "OkHttp 4.12.0 / ${attempt.name}",
                        statusCode = response.code
                    )
                }
            } catch (error: CloudRequestException) {
                // Rethrown here because otherwise the general catch below would swallow it and go
                // on to the next client.
                throw error
            } catch (error: Throwable) {
                // Any other failure, such as a DNS or TLS error or a bad URL rejected by
                // buildRequest, is recorded with the strategy name, and the loop moves on.
                failures += "${attempt.name}: ${error::class.java.simpleName} ${error.message.orEmpty()}".trim()
            }
        }
        // Reached only when every client failed without getting a response; the joined failure
        // list lets the caller see why each strategy failed.
        throw CloudRequestException(
            message = failures.joinToString("\n").ifBlank { "all_network_strategies_failed" },
            method = method.uppercase(Locale.ROOT),
            path = path,
            url = url,
            networkClient = "",
            cause = SocketException(failures.joinToString("\n").ifBlank { "Connection failed" })
        )
    }

    private fun buildRequest(
        url: String,
        method: String,
        token: String?,
        turnstileToken: String?,
        jsonBody: String?
    ): Request {
        // When jsonBody is null, body stays null, and the POST and PUT branches below supply an
        // empty body instead.
        val body = jsonBody?.toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "MotoMaintenance/1.8 Android")
            .addHeader("Connection", "close")
            .addHeader("Cache-Control", "no-cache")
        // The market header is sent only when ApiConfig.market is not blank.
        if (ApiConfig.market.isNotBlank()) {
            requestBuilder.addHeader("X-App-Market", ApiConfig.market)
        }
        // Content-Type is only declared when a JSON body was actually passed in.
        if (jsonBody != null) requestBuilder.addHeader("Content-Type", "application/json")
        token?.let { tokenValue ->
            requestBuilder.addHeader("Authorization", "Bearer $tokenValue")
        }
        // A blank turnstile token is treated the same as none, and no header is sent.
        turnstileToken?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("X-Turnstile-Token", it) }

        // The method is upper-cased so "post" and "POST" pick the same branch; methods not listed
        // here are passed to OkHttp as they are.
        return when (method.uppercase(Locale.ROOT)) {
            "GET" -> requestBuilder.get().build()
            "POST" -> requestBuilder.post(body ?: ByteArray(0).toRequestBody(jsonMediaType)).build()
            "PUT" -> requestBuilder.put(body ?: ByteArray(0).toRequestBody(jsonMediaType)).build()
            "DELETE" -> requestBuilder.delete(body).build()
            else -> requestBuilder.method(method.uppercase(Locale.ROOT), body).build()
        }
    }
}

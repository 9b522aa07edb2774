/*
 * Calls the app's cloud rule functions directly, without any UI, under Robolectric for a real
 * Context and storage. The plan and stored-version tests pin decision tables through small local
 * wrappers that fill in defaults. The message tests pass request exceptions and raw server errors
 * through the Chinese copy. The session test runs freshCloudSession against a local server and
 * again after that server is closed, and the diagnostics test checks which values are cut and to
 * what length.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.CloudSyncStandIn

/** Cloud account rules: the post-sign-in decision, failure notices, auth error texts, session refresh, diagnostics. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun postLoginPlanLeavesAnUnknownCloudAloneAndPromptsOnlyForLocalEdits() {
        // The defaults describe a dirty device with no seen version and a lookup that neither
        // failed nor was unreadable, so each row sets only what it tests. The call passes
        // unreadable before failed, in the function's own parameter order.
        fun plan(local: Boolean, cloud: Boolean, version: Long, dirty: Boolean = true, seen: Long = 0L, failed: Boolean = false, unreadable: Boolean = false) =
            decidePostLoginCloudSync(local, cloud, version, unreadable, failed, dirty, seen)
        // A failed lookup gives Idle even with local data, and the next row shows an unreadable
        // cloud copy is not downloaded.
        assertEquals(PostLoginCloudSyncPlan.Idle, plan(local = true, cloud = false, version = 0, failed = true))
        assertEquals(PostLoginCloudSyncPlan.Idle, plan(local = false, cloud = true, version = 3, unreadable = true))
        assertEquals(PostLoginCloudSyncPlan.Download, plan(local = false, cloud = true, version = 3))
        // A cloud version without records still counts as cloud data.
        assertEquals(PostLoginCloudSyncPlan.Download, plan(local = false, cloud = false, version = 2))
        assertEquals(PostLoginCloudSyncPlan.Idle, plan(local = false, cloud = false, version = 0))
        // With local data, an empty cloud at version 0 gets the first upload, while any cloud
        // version above 0 prompts instead.
        assertEquals(PostLoginCloudSyncPlan.CreateUpload, plan(local = true, cloud = false, version = 0))
        assertEquals(PostLoginCloudSyncPlan.PromptConflict, plan(local = true, cloud = false, version = 2))
        // When both sides have data, a clean device downloads only if the cloud moved past the
        // version it saw: 5 against 3 downloads, 5 against 5 stays idle, and local edits at 5
        // against 5 still prompt.
        assertEquals(PostLoginCloudSyncPlan.Download, plan(local = true, cloud = true, version = 5, dirty = false, seen = 3))
        assertEquals(PostLoginCloudSyncPlan.Idle, plan(local = true, cloud = true, version = 5, dirty = false, seen = 5))
        assertEquals(PostLoginCloudSyncPlan.PromptConflict, plan(local = true, cloud = true, version = 5, dirty = true, seen = 5))
    }

    @Test
    fun storedCloudVersionFollowsThePlanAndAFailedLookupStaysUnresolved() {
        // Pairs each decision with the version it resolves to, given previous 7 and snapshot 9, so
        // each row shows whether 7, 9 or 0 gets stored.
        fun stored(plan: PostLoginCloudSyncPlan, failed: Boolean = false) =
            decideStoredCloudVersion(plan, cloudLookupFailed = failed, cloudParseFailed = false)
                .let { it to resolvedStoredCloudVersion(it, previousVersion = 7L, snapshotVersion = 9L) }
        assertEquals(StoredCloudVersionDecision.KeepPrevious to 7L, stored(PostLoginCloudSyncPlan.Idle, failed = true))
        assertEquals(StoredCloudVersionDecision.WriteSnapshot to 9L, stored(PostLoginCloudSyncPlan.Download))
        // A first upload stores 0, the version its create expects on the server.
        assertEquals(StoredCloudVersionDecision.WriteCreateExpected to 0L, stored(PostLoginCloudSyncPlan.CreateUpload))
        assertEquals(StoredCloudVersionDecision.KeepPrevious to 7L, stored(PostLoginCloudSyncPlan.PromptConflict))
        // KeepPrevious leaves the lookup marked unresolved; WriteSnapshot does not.
        assertTrue(keepsCloudLookupUnresolved(StoredCloudVersionDecision.KeepPrevious))
        assertFalse(keepsCloudLookupUnresolved(StoredCloudVersionDecision.WriteSnapshot))
    }

    @Test
    fun repeatedFailuresAddTheRequestDetailsUntilASuccessResetsTheCount() {
        // count carries the number of failures in a row from call to call, so the message depends
        // on it as well as on the exception.
        val count = mutableStateOf(0)
        val hooks = domesticMarketHooks()
        val wrongPassword = CloudSyncService.CloudRequestException(
            message = "{\"error\":\"invalid_credentials\"}", method = "POST", path = "/auth/login",
            url = "https://localhost/auth/login", statusCode = 400,
        )
        val userLine = "邮箱或密码不正确，请重新输入。"
        assertEquals(userLine, cloudFailureMessage(hooks, ChineseCopy, count, wrongPassword))
        // The second failure in a row appends the request URL and the HTTP status to the same user
        // line.
        val second = cloudFailureMessage(hooks, ChineseCopy, count, wrongPassword)
        assertTrue(second, second.startsWith(userLine) && "请求地址：https://localhost/auth/login" in second && "HTTP状态：400" in second)
        // Resetting the count makes the next failure show only the user line again.
        clearCloudFailure(count)
        assertEquals(userLine, cloudFailureMessage(hooks, ChineseCopy, count, wrongPassword))
        // After the clear, the failure at 358 set the count to 1, so this is the second in a row.
        // An exception without request details still gets the detail lines, with an unknown
        // address and no server response.
        val offline = cloudFailureMessage(hooks, ChineseCopy, count, IllegalStateException("all_network_strategies_failed"))
        assertTrue(offline, "请求地址：未知" in offline && "HTTP状态：未收到服务器响应" in offline)
    }

    @Test
    fun accountErrorsMapToTheirMessagesInBranchOrder() {
        // The lambda picks the Chinese side of each text pair, so the expected values are the
        // Chinese texts.
        fun message(raw: String, status: Int?) = cloudErrorUserMessage(raw, status) { zh, _ -> zh }
        // An empty 401 means wrong credentials, while a 401 whose body says invalid_token gets the
        // sign-in-needed text, so a known code in the body decides ahead of the bare status.
        assertEquals("邮箱或密码不正确，请重新输入。", message("", 401))
        assertEquals("邮箱尚未验证，请先打开验证邮件完成确认。", message("{\"error\":\"email_not_confirmed\"}", 400))
        assertEquals("该邮箱已注册，请直接登录或使用邮箱找回密码。", message("{\"error\":\"user_already_exists\"}", 400))
        assertEquals("密码至少需要 6 位。", message("{\"error\":\"weak_password\"}", 422))
        // A bare rate-limit code that is not JSON is still recognized; a 429 without it gets the
        // general too-many-requests text.
        assertEquals("验证邮件发送太频繁，请稍后再试。", message("over_email_send_rate_limit", 429))
        assertEquals("请求过于频繁，请稍后再试。", message("", 429))
        assertEquals("请先登录云同步账号。", message("{\"error\":\"invalid_token\"}", 401))
        // An unrecognized error code falls back to the general failure text.
        assertEquals("操作失败，请稍后重试。", message("{\"error\":\"email_required\"}", 400))
    }

    @Test
    fun freshSessionRotatesTheTokensClearsAnExpiredOneAndKeepsItWhenTheServerIsGone() {
        val session = mutableStateOf<CloudSession?>(null)
        val message = mutableStateOf("")
        // session and message are kept across calls so the test can read what freshCloudSession
        // wrote; the other holders are new on each call.
        fun fresh() = runBlocking {
            freshCloudSession(
                cloudSession = session, context = context, conflictDeferral = mutableStateOf(UploadConflictDeferral()),
                cloudLookupUnresolved = mutableStateOf(false), copy = ChineseCopy, syncMessage = message,
                syncNoticeKind = mutableStateOf(StatusNoticeKind.Info),
            )
        }
        val server = CloudSyncStandIn.start()
        ApiConfig.URL = server.url
        val signedUp = runBlocking { CloudSyncService.signUp("a@example.com", "secret1") }.getOrThrow()!!
        server.use {
            session.value = signedUp
            val refreshed = fresh()!!
            assertEquals(signedUp.userId, refreshed.userId)
            // A successful refresh keeps the user id, issues a new refresh token, and stores the
            // new session.
            assertNotEquals(signedUp.refreshToken, refreshed.refreshToken)
            assertEquals(refreshed, MaintenanceStorage.loadCloudSession(context))
            // The old refresh token is used up: the server calls it expired and the session goes.
            session.value = signedUp
            assertNull(fresh())
            assertNull(session.value)
            assertNull(MaintenanceStorage.loadCloudSession(context))
            assertEquals("登录已过期，请重新登录云同步账号。", message.value)
        }
        // After server.use has closed the server, the refresh cannot reach it, and the stored
        // session comes back unchanged instead of being cleared.
        session.value = signedUp
        assertEquals(signedUp, fresh())
    }

    @Test
    fun feedbackDiagnosticsCutIdsAndTheSyncMessage() {
        val bike = Motorcycle("abcdefghijk", "Bike", "M", 1000, 0xFF78D8FFL)
        val state = AppState(listOf(bike), emptyList(), emptyList(), bike.id)
        // A 12-character user id, an 11-character bike id and a 600-character message show each
        // cut: both ids to 8 characters and the message to 500.
        val signedIn = buildFeedbackDiagnostics(context, state, CloudSession("0123456789ab", "t", "r"), "x".repeat(600))
        assertTrue(signedIn.getBoolean("cloudLoggedIn"))
        assertEquals("01234567", signedIn.getString("cloudUserIdPrefix"))
        assertEquals("abcdefgh", signedIn.getString("selectedMotorcycleIdPrefix"))
        assertEquals(500, signedIn.getString("lastSyncMessage").length)
        assertEquals(1, signedIn.getInt("motorcycleCount"))
        val signedOut = buildFeedbackDiagnostics(context, state, null, "")
        assertFalse(signedOut.getBoolean("cloudLoggedIn"))
        // Without a session, the prefix is an empty string rather than absent.
        assertEquals("", signedOut.getString("cloudUserIdPrefix"))
    }
}

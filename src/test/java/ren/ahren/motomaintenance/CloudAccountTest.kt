/*
 * Drives MainActivity through Robolectric and the Compose test rule against a local server from
 * CloudSyncStandIn.start, then checks both the screen and what the server recorded: accounts, sent
 * mails and feedback. Each test gets a fresh server, with startServer and stopServer around it, a
 * stored privacy consent and one stored bike with id A. The helpers find fields by their label
 * text, scroll before clicking, and poll up to 15 s for text, because the app's network calls
 * finish asynchronously. Only tests that call registerAccount start with an account already on the
 * server.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.CloudSyncStandIn

/** The cloud account and feedback through MainActivity against the sync server stand-in: account, mails, diagnostics, feedback. */
@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    /**
     * An empty rule sets no content of its own; it attaches to the composition that the launched
     * MainActivity creates, which is why each test calls start().
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: CloudSyncStandIn
    private val email = "rider@example.com"

    @Before
    fun startServer() {
        server = CloudSyncStandIn.start()
        // The app reads its server address from this property, so it must be set before start().
        // It is cleared in stopServer so no later test inherits it.
        System.setProperty("motolog.api.url", server.url)
        MaintenanceStorage.savePrivacyConsent(context)
        val bike = Motorcycle("A", "Bike A", "M", 1000, 0xFF78D8FFL)
        // A single selected bike A gives sign-up local data to upload, and sign-out and delete
        // local data to keep, as the later assertions check.
        MaintenanceStorage.save(context, AppState(listOf(bike), emptyList(), emptyList(), bike.id))
    }

    @After
    fun stopServer() {
        server.close()
        System.clearProperty("motolog.api.url")
    }

    private fun start(): ActivityScenario<MainActivity> {
        // Uses the package's own launch intent, so MainActivity starts as it would from the
        // launcher; the !! fails the test at once if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return ActivityScenario.launch<MainActivity>(launch).also {
            composeRule.waitForIdle()
            // Moves the Compose main clock 2 s forward after launch, so work the first frames
            // schedule on that clock has run before the test acts.
            composeRule.mainClock.advanceTimeBy(2_000)
        }
    }

    /** An account made on the server before the test's start, through the app's own client. */
    private fun registerAccount() {
        // Runs outside any activity, so the address is set on ApiConfig directly; getOrThrow fails
        // the test if sign-up did not succeed.
        ApiConfig.URL = server.url
        runBlocking { CloudSyncService.signUp(email, "secret1") }.getOrThrow()
    }

    private fun openSync() = composeRule.onNodeWithContentDescription("同步/备份").performClick()
    /**
     * Finds an editable node whose text, which includes the field's label, matches the given
     * label.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches by substring, so a notice with more lines after the wanted text still counts.
     */
    private fun waitFor(text: String) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(password: String) {
        // Each field is cleared first, so a second sign-in in the same test does not append to the
        // text left by the first.
        field("邮箱").apply { performTextClearance() }.performTextInput(email)
        field("密码").apply { performTextClearance() }.performTextInput(password)
        click("登录")
    }

    @Test
    fun signUpSignsInWithTheUserIdAndUploadsTheLocalData() {
        start().use {
            openSync()
            // The address is typed with spaces around it, yet server.account(email) below finds
            // the account, so the address reaches the server trimmed.
            field("邮箱").performTextInput(" $email ")
            field("密码").performTextInput("secret1")
            click("注册")
            waitFor("已登录云同步")
            waitFor("登录成功")
            val account = server.account(email)!!
            // The stored session's userId must equal the id the server gave the account.
            assertEquals(account.id, MaintenanceStorage.loadCloudSession(context)?.userId)
            // Local data and an empty cloud: the sign-in created the cloud copy.
            assertEquals(1L, account.version)
            assertTrue(account.state.toString().contains("Bike A"))
        }
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndChangesNothing() {
        registerAccount()
        start().use {
            openSync()
            signIn("wrong-pass")
            waitFor("邮箱或密码不正确，请重新输入。")
            // The screen stays on the sign-in form, no session is stored, and the server state
            // stays null: a failed sign-in uploads nothing.
            composeRule.onNodeWithText("账号登录").assertExists()
            assertNull(MaintenanceStorage.loadCloudSession(context))
            assertNull(server.account(email)!!.state)
        }
    }

    @Test
    fun verificationAndResetMailsGoToTheAddressAndAnEmptyOneIsRefused() {
        registerAccount()
        start().use {
            openSync()
            field("邮箱").performTextInput(email)
            click("重发验证邮件")
            waitFor("验证邮件已发送，请查收。")
            click("邮箱找回密码")
            waitFor("重置密码邮件已发送，请查收。")
            // registerAccount's sign-up already sent one verification mail, so the list holds two
            // verification mails and then the recovery mail, in send order.
            val sent = listOf(
                CloudSyncStandIn.Mail(email, "verification"),
                CloudSyncStandIn.Mail(email, "verification"),
                CloudSyncStandIn.Mail(email, "recovery"),
            )
            assertEquals(sent, server.mails)
            field("邮箱").performTextClearance()
            click("重发验证邮件")
            waitFor("操作失败，请稍后重试。")
            // With the address cleared, the request fails and server.mails still equals sent, so
            // no mail goes out for an empty address.
            assertEquals(sent, server.mails)
        }
    }

    @Test
    fun diagnosticsShowTheHealthAnswerAndWithoutAnApiTheNotConfiguredNotice() {
        // An empty address counts as not configured; the notice is expected at once, without
        // waiting on any request.
        System.setProperty("motolog.api.url", "")
        start().use {
            openSync()
            click("诊断云同步连接")
            composeRule.onNodeWithText("请先配置 API 服务地址。").assertExists()
        }
        System.setProperty("motolog.api.url", server.url)
        start().use {
            openSync()
            click("诊断云同步连接")
            // The system's network state comes last, above the health check's answer.
            waitFor("系统网络")
            composeRule.onNodeWithText("云同步连接正常\n${server.url}/health", substring = true).assertExists()
        }
    }

    @Test
    fun accountStatusSignOutKeepsLocalDataAndDeleteRemovesTheAccountAfterConfirming() {
        registerAccount()
        start().use {
            openSync()
            signIn("secret1")
            waitFor("登录成功")
            // The account status shows only the first 8 characters of the account id.
            composeRule.onNodeWithText("账号 ID: ${server.account(email)!!.id.take(8)}").assertExists()
            click("退出登录")
            waitFor("账号登录")
            assertNull(MaintenanceStorage.loadCloudSession(context))
            // Signing out clears the stored session but leaves bike A on the device.
            assertEquals(listOf("A"), MaintenanceStorage.load(context).motorcycles.map { it.id })

            signIn("secret1")
            waitFor("登录成功")
            click("删除云端账号和数据")
            // The confirm button is taken only from inside the dialog, so a node with the same
            // text elsewhere is not clicked.
            composeRule.onNode(hasText("确认删除") and hasAnyAncestor(isDialog())).performClick()
            waitFor("云端账号和同步数据已删除")
            assertNull(server.account(email))
            assertNull(MaintenanceStorage.loadCloudSession(context))
            assertEquals(listOf("A"), MaintenanceStorage.load(context).motorcycles.map { it.id })
        }
    }

    @Test
    fun feedbackIsPostedWithDiagnosticsOnlyWhenAskedAndEmptyContentIsRefused() {
        start().use {
            composeRule.onNodeWithContentDescription(ChineseCopy.more).performClick()
            composeRule.onNodeWithText(ChineseCopy.feedbackAction).performClick()
            // Submitting with no content shows the notice at once; the later count of 2 on the
            // server shows this attempt sent nothing.
            click("提交")
            composeRule.onNodeWithText("请输入反馈内容后再提交。").assertExists()
            field("问题或建议").performTextInput("Fuel page is slow")
            field("联系方式（选填）").performTextInput(email)
            click("提交")
            waitFor("反馈已提交，感谢你的帮助。")
            // Turns on diagnostics for the second submission only.
            click("附带诊断信息")
            click("提交")
            // Waits on the server's list rather than on a notice, because the second success shows
            // the same text as the first.
            composeRule.waitUntil(15_000) { server.feedback.size == 2 }
            val (plain, withDiagnostics) = server.feedback
            assertEquals("Fuel page is slow", plain.content)
            assertEquals(email, plain.contact)
            assertNull(plain.diagnostics)
            // motorcycleCount is 1 because startServer stored one bike.
            assertEquals(1, withDiagnostics.diagnostics!!.getInt("motorcycleCount"))
        }
    }
}

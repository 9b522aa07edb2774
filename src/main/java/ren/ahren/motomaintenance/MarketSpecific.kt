/*
 * Supplies the domestic-market behaviour of the app. domesticMarketHooks bundles lambdas that
 * return the privacy intro, the legal document sections, cloud error text and a filing section,
 * each working from the AppCopy it is handed. A cloud failure travels from a Throwable through
 * userMessage, which takes the HTTP status off a CloudRequestException and passes the message text
 * to cloudErrorUserMessage for keyword matching. diagnosticMessage puts that same text first and
 * adds a block of request details. IcpFilingSection shows the filing numbers with buttons that
 * open the two query pages, and the legal sections are fixed title-to-body pairs built fresh on
 * every call.
 */
package ren.ahren.motomaintenance

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Base address of the sync service. The privacy texts below write the same host as literal text
 * instead of reading this constant, so changing the host means editing those strings too.
 */
const val DOMESTIC_API_BASE_URL = "https://api.moto-sync.example"

/**
 * Both filing strings are inserted verbatim, in each language, into IcpFilingSection through
 * string templates.
 */
const val DOMESTIC_APP_ICP_FILING = "陕ICP备0000000000号-1A"
const val DOMESTIC_MPS_FILING = "陕公网安备00000000000000号"
/**
 * Targets of the two ACTION_VIEW buttons in IcpFilingSection, parsed into a Uri only when a button
 * is tapped.
 */
const val ICP_FILING_QUERY_URL = "https://beian.miit.gov.cn/"
const val MPS_FILING_QUERY_URL =
    "https://beian.mps.gov.cn/#/query/webSearch?code=00000000000000"

/**
 * Chinese and English versions of the first-launch privacy notice, passed as a pair to copy.t by
 * the privacyIntroBody hook. Keep the two in step with each other and with the storage and sync
 * rules stated in privacyPolicySections.
 */
const val PRIVACY_INTRO_BODY_ZH =
    "欢迎使用摩托养护助手。我们会在本机保存你录入的车辆、油耗和保养记录；当你主动登录云同步并上传/下载时，相关数据会通过 api.moto-sync.example 进行云端同步。"

const val PRIVACY_INTRO_BODY_EN =
    "Moto Maintenance Assistant saves the motorcycles, fuel records, and maintenance records you enter on this device. If you sign in and choose upload or download, the related data is synced through api.moto-sync.example."

/**
 * Every argument is named except the last, which is passed by position as null. It therefore fills
 * whichever MarketHooks parameter comes after filingSection, so reordering that constructor
 * changes what receives it.
 */
internal fun domesticMarketHooks(): MarketHooks =
    MarketHooks(
        privacyIntroBody = { copy ->
            copy.t(PRIVACY_INTRO_BODY_ZH, PRIVACY_INTRO_BODY_EN)
        },
        legalSections = { document, copy ->
            if (document == LegalDocument.PRIVACY_POLICY) {
                // Only PRIVACY_POLICY selects the privacy list. Every other LegalDocument value,
                // including any new one, gets the user agreement sections.
                privacyPolicySections(copy)
            } else {
                userAgreementSections(copy)
            }
        },
        cloudErrorMessage = { error, copy, diagnostic ->
            if (diagnostic) {
                // The diagnostic flag chooses between two outputs. One is the verbose report,
                // which starts with the user message and then appends request details. The other
                // is the short user message on its own.
                CloudSyncService.diagnosticMessage(error, copy)
            } else {
                CloudSyncService.userMessage(error, copy)
            }
        },
        filingSection = { copy ->
            IcpFilingSection(copy)
        },
        null,
    )

/**
 * Draws the filing block inside a DialogSection: two emphasised filing lines, a muted hint, then
 * one full-width button for each query page. The Context is read once during composition because
 * LocalContext.current is a composition local and cannot be read inside the onClick lambdas, which
 * only capture it.
 */
@Composable
internal fun IcpFilingSection(copy: AppCopy) {
    val context = LocalContext.current
    DialogSection(
        title = copy.t("备案信息", "Filing information"),
        icon = Icons.Rounded.Verified,
    ) {
        Text(
            text = copy.t(
                "APP备案号：$DOMESTIC_APP_ICP_FILING",
                "App ICP filing: $DOMESTIC_APP_ICP_FILING",
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = copy.t(
                "公安联网备案号：$DOMESTIC_MPS_FILING",
                "Public security filing: $DOMESTIC_MPS_FILING",
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Uses onSurfaceVariant and labelSmall so the hint reads as secondary to the two filing
        // numbers above it.
        Text(
            text = copy.t(
                "点击下方按钮可打开工信部备案管理系统查询核对。",
                "Open the filing systems below to verify these filings.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // runCatching discards any exception from startActivity, for example
        // ActivityNotFoundException when nothing on the device handles the view intent. A failed
        // tap therefore leaves the screen unchanged and shows no message.
        OutlinedButton(
            onClick = {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ICP_FILING_QUERY_URL)),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // contentDescription is null because the button's Text already names the action, so
            // the icon is purely decorative for accessibility services.
            Icon(
                Icons.AutoMirrored.Rounded.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(copy.t("打开备案系统", "Open filing system"))
        }
        // Follows the same pattern as the first button but opens the second query page. The two
        // buttons share nothing except the captured context.
        OutlinedButton(
            onClick = {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(MPS_FILING_QUERY_URL)),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(copy.t("打开公安备案查询", "Open public security filing"))
        }
    }
}

/**
 * Only a CloudRequestException carries a status code. For any other Throwable the status is null,
 * so only the message text drives the match. A null message becomes the empty string, which
 * contains none of the keywords, so the generic operation-failed text is returned. copy.t is
 * wrapped as the t callback, so the matcher needs no AppCopy of its own.
 */
internal fun CloudSyncService.userMessage(error: Throwable, copy: AppCopy): String {
    val status = (error as? CloudSyncService.CloudRequestException)?.statusCode
    return cloudErrorUserMessage(error.message.orEmpty(), status) { zh, en -> copy.t(zh, en) }
}

// Maps raw network and auth error text to a localized, user-facing message.
fun cloudErrorUserMessage(
    raw: String,
    statusCode: Int? = null,
    t: (zh: String, en: String) -> String,
): String =
    when {
        // Branches are tested from top to bottom, every match ignores case, and the first hit
        // wins. Example: "failed to connect to host after timeout" contains "timeout", so the next
        // branch answers before the failed-to-connect branch further down is reached.
        raw.contains("Connection reset", ignoreCase = true) ||
            raw.contains("connection closed", ignoreCase = true) ->
            t(
                "云同步服务连接中断，请切换网络或稍后重试。",
                "Cloud sync connection was interrupted. Please switch network or try again later.",
            )
        // Both spellings are checked because "timeout" does not occur inside "timed out". A
        // message such as "Read timed out" matches only the second test.
        raw.contains("timeout", ignoreCase = true) ||
            raw.contains("timed out", ignoreCase = true) ->
            t(
                "云同步服务连接超时，请切换网络或稍后重试。",
                "Cloud sync request timed out. Please switch network or try again later.",
            )
        // This branch comes before the failed-to-connect test, so a message that mentions both a
        // failed host lookup and a failed connection is reported as a DNS problem.
        raw.contains("Unable to resolve host", ignoreCase = true) ->
            t(
                "无法解析云同步域名，请检查 DNS 或切换网络。",
                "Unable to resolve cloud sync host. Please check DNS or switch network.",
            )
        raw.contains("failed to connect", ignoreCase = true) ->
            t(
                "无法连接云同步服务器，请切换网络或稍后重试。",
                "Cannot reach the cloud sync server. Please switch network or try again later.",
            )
        // The INTERNET test is case-insensitive, so any message containing the word internet in
        // any casing lands here. That happens ahead of the SSL, auth and quota branches below.
        raw.contains("Permission denied", ignoreCase = true) ||
            raw.contains("INTERNET", ignoreCase = true) ->
            t(
                "App 联网权限不可用，请在系统设置中允许本应用使用网络。",
                "Network permission is unavailable. Please allow this app to use the network in system settings.",
            )
        // contains matches substrings, so "SSL" also matches inside longer names such as
        // SSLHandshakeException.
        raw.contains("SSL", ignoreCase = true) ||
            raw.contains("Trust anchor", ignoreCase = true) ->
            t(
                "HTTPS 证书连接失败，请确认手机系统时间正确后重试。",
                "HTTPS handshake failed. Please confirm your device clock is correct and try again.",
            )
        raw.contains("Non-compliance ICP Filing", ignoreCase = true) ||
            raw.contains("beian-block", ignoreCase = true) ->
            t(
                "云同步域名备案状态未生效，请等待备案完成后再试。",
                "Cloud sync domain ICP filing is not active yet. Please wait until filing is complete.",
            )
        raw.contains("over_email_send_rate_limit", ignoreCase = true) ->
            t(
                "验证邮件发送太频繁，请稍后再试。",
                "Too many verification emails recently. Please wait and try again later.",
            )
        raw.contains("smtp_daily_quota_exhausted", ignoreCase = true) ||
            raw.contains("email_daily_quota_exhausted", ignoreCase = true) ->
            t(
                "今日邮件发送已达上限，请明天再试。",
                "Today's email sending limit has been reached. Please try again tomorrow.",
            )
        raw.contains("email_provider_not_configured", ignoreCase = true) ||
            raw.contains("email_delivery_failed", ignoreCase = true) ->
            t(
                "验证邮件暂时无法发送，请稍后再试或换一个邮箱。",
                "Verification email could not be sent. Please try again later or use another email.",
            )
        // Status 429 (Too Many Requests) lands here even when the message is unrecognised. This
        // branch sits above the refresh-token and 401 tests. A 401 whose text contains
        // rate_limited is still reported as too many requests, and so is an invalid_refresh_token
        // message sent with 429.
        raw.contains("rate_limited", ignoreCase = true) || statusCode == 429 ->
            t(
                "请求过于频繁，请稍后再试。",
                "Too many requests. Please try again later.",
            )
        // Sits before the token and credential branches, so a failed refresh is reported as an
        // expired session. That holds even with status 401, because the 401 test comes later.
        raw.contains("invalid_refresh_token", ignoreCase = true) ->
            t(
                "登录已过期，请重新登录云同步账号。",
                "Session expired. Please sign in to cloud sync again.",
            )
        raw.contains("missing_token", ignoreCase = true) ||
            raw.contains("invalid_token", ignoreCase = true) ->
            t(
                "请先登录云同步账号。",
                "Please sign in to cloud sync.",
            )
        raw.contains("user_already_exists", ignoreCase = true) ||
            raw.contains("User already exists", ignoreCase = true) ||
            raw.contains("User already registered", ignoreCase = true) ->
            t(
                "该邮箱已注册，请直接登录或使用邮箱找回密码。",
                "This email is already registered. Please sign in or reset your password.",
            )
        // Any 401 whose text matched none of the earlier branches is reported as a wrong email or
        // password, whichever request produced it.
        raw.contains("invalid_credentials", ignoreCase = true) ||
            raw.contains("Invalid email or password", ignoreCase = true) ||
            raw.contains("Invalid login credentials", ignoreCase = true) ||
            statusCode == 401 ->
            t(
                "邮箱或密码不正确，请重新输入。",
                "Email or password is incorrect. Please try again.",
            )
        raw.contains("email_not_confirmed", ignoreCase = true) ||
            raw.contains("Email is not confirmed", ignoreCase = true) ||
            raw.contains("Email not confirmed", ignoreCase = true) ->
            t(
                "邮箱尚未验证，请先打开验证邮件完成确认。",
                "Email is not verified yet. Please open the verification email to confirm.",
            )
        // Messages containing this phrase get the same text as the rate_limited branch.
        raw.contains("For security purposes", ignoreCase = true) ->
            t(
                "请求过于频繁，请稍后再试。",
                "Too many requests. Please try again later.",
            )
        // weak_password must come before the catch-all Password test below. Substring matching
        // that ignores case would otherwise send it there.
        raw.contains("weak_password", ignoreCase = true) ->
            t(
                "密码至少需要 6 位。",
                "Password must be at least 6 characters.",
            )
        // Any remaining message that mentions password in any casing ends here. A new
        // password-related code that needs its own text must be placed above this branch.
        raw.contains("Password", ignoreCase = true) ->
            t(
                "密码不符合要求，请尝试至少 6 位。",
                "Password does not meet requirements. Please use at least 6 characters.",
            )
        // These codes are not network errors. They let image and backup failures use the same
        // mapper when their message carries the code.
        raw.contains("local_image_read_failed", ignoreCase = true) ->
            t("无法读取图片。", "Unable to read the image.")
        raw.contains("backup_open_failed", ignoreCase = true) ->
            t("无法打开导出文件。", "Unable to open the export file.")
        raw.contains("backup_read_failed", ignoreCase = true) ->
            t("无法读取备份文件。", "Unable to read the backup file.")
        raw.contains("backup_parse_failed", ignoreCase = true) ->
            t("备份文件格式不正确。", "Backup file format is invalid.")
        // This code is tested last. If its message also names a more specific cause, such as a
        // timeout, the earlier branch is reported instead. Unmatched text, including an empty
        // message, reaches the generic else.
        raw.contains("all_network_strategies_failed", ignoreCase = true) ->
            t("所有网络策略均连接失败。", "All network strategies failed to connect.")
        else ->
            t(
                "操作失败，请稍后重试。",
                "Operation failed. Please try again later.",
            )
    }

/**
 * Builds a multi-line report: the user message, a blank line, a heading, then one labelled line
 * for each request field. Each field comes from the CloudRequestException when the error is one.
 * Otherwise it falls back to a configured value, an unknown marker, a fixed client description or
 * the no-response label.
 */
internal fun CloudSyncService.diagnosticMessage(error: Throwable, copy: AppCopy): String {
    val cloudError = error as? CloudSyncService.CloudRequestException
    // The type and message lines report the wrapped cause when there is one. A
    // CloudRequestException wrapping a socket timeout shows the timeout's class name, while an
    // error without a cause reports itself.
    val cause = error.cause ?: error
    return buildString {
        // Calls userMessage, so the first paragraph matches what the non-diagnostic path shows for
        // the same error.
        append(userMessage(error, copy))
        append("\n\n")
        append(copy.t("诊断信息", "Diagnostics"))
        append('\n')
        append(copy.t("请求地址：", "Request URL: "))
        // Without a CloudRequestException no request URL is known, so the configured ApiConfig.URL
        // is shown instead.
        append(cloudError?.url ?: ApiConfig.URL)
        append('\n')
        append(copy.t("请求方法：", "Method: "))
        append(cloudError?.method ?: copy.t("未知", "Unknown"))
        append('\n')
        append(copy.t("请求路径：", "Path: "))
        append(cloudError?.path ?: copy.t("未知", "Unknown"))
        append('\n')
        append(copy.t("网络库：", "Network client: "))
        append(cloudError?.networkClient ?: "OkHttp 4.12.0 / 多策略重试")
        append('\n')
        append(copy.t("HTTP状态：", "HTTP status: "))
        // When the error offers no status, this line reads as no server response instead of
        // showing a number.
        append(cloudError?.statusCode?.toString() ?: copy.t("未收到服务器响应", "No server response"))
        append('\n')
        append(copy.t("异常类型：", "Exception type: "))
        append(cause.javaClass.name)
        append('\n')
        append(copy.t("异常信息：", "Exception message: "))
        // Fallback order is the cause's message, then the outer error's message, then the None
        // label. For an error without a cause, both steps read the same message.
        append(
            cause.message
                ?: error.message
                ?: copy.t("无", "None"),
        )
    }
}

/**
 * Each pair is a section title mapped to its body text, both chosen through copy.t, and the list
 * is returned in this order. The bodies state how the app handles permissions, backup, on-device
 * recognition and sync, and the first entry embeds a revision date and contact in both languages.
 * Any change to that behaviour or date needs matching edits in both strings of the affected pair.
 */
internal fun privacyPolicySections(copy: AppCopy): List<Pair<String, String>> =
    listOf(
        copy.t("更新日期", "Last updated") to copy.t(
            "2026-09-04。本政策适用于“摩托养护助手”App。开发者联系方式：developer@moto-sync.example。",
            "September 4, 2026. This policy applies to the Moto Maintenance Assistant app. Developer contact: developer@moto-sync.example.",
        ),
        copy.t("信息收集范围", "Information we collect") to copy.t(
            "为了提供车辆档案、油耗记录、保养项目、历史记录、费用统计、提醒和云端同步功能，App 会保存你主动录入的车辆名称、车型、里程、油耗记录、保养项目、保养备注、费用信息、车辆图片，以及用于注册和登录云同步账号的邮箱地址。我们不会主动收集通讯录、短信、通话记录、精确定位、麦克风或相机数据。",
            "To provide motorcycle profiles, fuel records, maintenance items, history, cost statistics, reminders, and cloud sync, the app stores information you enter, including motorcycle name, model, mileage, fuel records, maintenance records, notes, costs, motorcycle photos, and the email address used for cloud sync sign-up and sign-in. We do not actively collect contacts, SMS, call history, precise location, microphone data, or camera data.",
        ),
        copy.t("本地保存与云端同步", "Local storage and cloud sync") to copy.t(
            "未登录云同步时，你录入的数据仅保存在本机。App 已关闭 Android 系统自动备份；如需换机或重装，可使用 App 内的本地备份导出/导入，或在登录云同步后主动上传/下载。登录云同步后，只有在你主动点击上传或下载，或 App 恢复已登录状态用于保持账号会话时，相关车辆、油耗和保养数据才会通过 https://api.moto-sync.example 与云端同步。",
            "When you are not signed in to cloud sync, the data you enter is stored only on this device. Android system auto-backup is disabled for the app. To move devices or reinstall, you can use the in-app local backup export/import, or sign in and manually upload or download cloud data. After sign-in, motorcycle, fuel, and maintenance data is synced through https://api.moto-sync.example only when you tap upload/download or when the app restores the signed-in session to keep your account active.",
        ),
        copy.t("第三方服务", "Third-party services") to copy.t(
            "为实现账号认证、邮箱验证、找回密码和云端数据存储，我们通过开发者自有服务域名 api.moto-sync.example 与阿里云服务器、PostgreSQL 数据库处理相关请求。加油拍照识别仅在本机通过 ML Kit 进行，不会将加油图片发送到云端。识别结果仅作为候选字段，需要你确认后才会填入表单。App 不直接向广告平台或数据营销平台传输你的车辆记录。",
            "For account authentication, email verification, password reset, and cloud data storage, requests are processed through the developer-operated api.moto-sync.example service with Alibaba Cloud infrastructure and a PostgreSQL database. Fuel photo recognition runs locally on this device with ML Kit and does not send fuel photos to the cloud. Returned values are candidates and require your confirmation before they fill the form. The app does not directly send your motorcycle records to advertising or marketing platforms.",
        ),
        copy.t("权限说明", "Permissions") to copy.t(
            "App 声明网络权限（INTERNET）、网络状态权限（ACCESS_NETWORK_STATE）和通知权限（POST_NOTIFICATIONS，Android 13 及以上）：网络权限用于登录、邮箱验证、找回密码、云端同步和用户反馈；网络状态权限用于判断当前网络是否可用并显示连接状态；通知权限仅用于本机保养到期提醒，关闭后不会影响记录功能。App 不申请相机权限，加油拍照通过调用系统相机应用完成；在你授权系统相机并主动拍照或从系统相册选择图片后，App 才会读取该图片用于本机文字识别，识别结果在你确认前不会保存为加油记录。App 不申请通讯录、短信、通话记录、精确定位、麦克风等敏感权限。",
            "The app declares network permission (INTERNET), network state permission (ACCESS_NETWORK_STATE), and notification permission (POST_NOTIFICATIONS on Android 13 and later): network permission is used for sign-in, email verification, password reset, cloud sync, and feedback; network state permission is used to detect connectivity and show connection status; notification permission is used only for local maintenance due reminders, and turning it off does not affect record keeping. The app does not request camera permission; photo capture is delegated to the system camera app, and the app only reads an image after you have authorized the system camera and actively taken a photo or chosen one from the gallery. On-device scan results are not saved as fuel records before you confirm them. The app does not request contacts, SMS, call history, precise location, or microphone permissions.",
        ),
        copy.t("首次启动与授权", "First launch and consent") to copy.t(
            "App 首次启动时会展示隐私保护提示，并提供隐私政策和用户协议入口。在你同意前，App 不会主动发起云同步登录态恢复、上传或下载数据。",
            "On first launch, the app shows a privacy notice with links to the privacy policy and user agreement. Before you agree, the app will not actively restore a cloud sync login session, upload data, or download data.",
        ),
        copy.t("使用目的", "How we use information") to copy.t(
            "我们仅将上述信息用于展示车辆档案、油耗趋势、保养历史、保养间隔、费用统计、云端备份恢复、账号验证和必要的服务安全维护，不会将你的数据用于广告画像或与本功能无关的目的。",
            "We use the information above only to show motorcycle profiles, fuel trends, maintenance history, maintenance intervals, cost statistics, cloud backup and restore, account verification, and necessary service security maintenance. We do not use your data for advertising profiles or purposes unrelated to these features.",
        ),
        copy.t("数据删除和账号处理", "Data deletion and account handling") to copy.t(
            "你可以在 App 内删除车辆、油耗记录和保养记录。登录云同步后，也可以在云同步页面发起删除云端账号和云端同步数据。你还可以通过开发者联系方式提出访问、更正或删除数据的请求。",
            "You can delete motorcycles, fuel records, and maintenance records inside the app. After signing in to cloud sync, you can also request deletion of the cloud account and synced cloud data from the cloud sync screen. You may also contact the developer to request access, correction, or deletion of your data.",
        ),
        copy.t("数据安全", "Data security") to copy.t(
            "云同步请求使用 HTTPS 传输。我们会尽合理努力保护数据安全，但互联网服务无法保证绝对安全；请妥善保管账号密码，避免在他人设备上长期登录。",
            "Cloud sync requests are transmitted over HTTPS. We make reasonable efforts to protect data security, but internet services cannot be guaranteed to be absolutely secure. Please protect your account password and avoid staying signed in on devices you do not trust.",
        ),
        copy.t("未成年人保护", "Children") to copy.t(
            "本 App 面向具备车辆使用和维护需求的用户。未成年人使用前应取得监护人同意。",
            "This app is intended for users who need to manage motorcycle use and maintenance. Minors should obtain guardian consent before using the app.",
        ),
        copy.t("政策更新", "Policy updates") to copy.t(
            "如功能、权限或数据处理方式发生重要变化，我们会更新本政策，并在 App 内或网页端展示新版本。",
            "If features, permissions, or data processing practices change materially, we will update this policy and show the new version in the app or on the web.",
        ),
    )

/**
 * Has the same title-to-body shape as privacyPolicySections and is returned for every document
 * other than PRIVACY_POLICY. Its first entry carries its own revision date, separate from the
 * privacy policy's, and each pair must be edited in both languages together.
 */
internal fun userAgreementSections(copy: AppCopy): List<Pair<String, String>> =
    listOf(
        copy.t("更新日期", "Last updated") to copy.t(
            "2026-04-26。本协议适用于“摩托养护助手”App。开发者联系方式：developer@moto-sync.example。",
            "April 26, 2026. This agreement applies to the Moto Maintenance Assistant app. Developer contact: developer@moto-sync.example.",
        ),
        copy.t("服务内容", "Service") to copy.t(
            "本 App 提供摩托车车辆档案、油耗记录、保养项目、历史保养信息、费用统计、趋势展示和云端同步等工具功能。",
            "The app provides utility features for motorcycle profiles, fuel logs, maintenance items, maintenance history, cost statistics, trend views, and cloud sync.",
        ),
        copy.t("账号使用", "Account use") to copy.t(
            "你可以使用邮箱注册和登录云端同步账号。你应妥善保管账号和密码，因主动泄露账号信息、使用弱密码或在不可信设备登录造成的数据风险由你自行承担。",
            "You may register and sign in to a cloud sync account with an email address. You are responsible for protecting your account and password. Data risks caused by sharing account information, using weak passwords, or signing in on untrusted devices are your responsibility.",
        ),
        copy.t("用户数据", "User data") to copy.t(
            "你应确保录入内容真实、合法且不侵犯他人权益。App 中的保养周期、油耗统计、状态提示和趋势信息仅供记录和参考，不能替代专业维修检查、安全判断或车辆厂商建议。",
            "You should ensure that the content you enter is accurate, lawful, and does not infringe others' rights. Maintenance intervals, fuel statistics, status prompts, and trend information in the app are for recording and reference only. They do not replace professional mechanical inspection, safety judgment, or manufacturer recommendations.",
        ),
        copy.t("云端同步", "Cloud sync") to copy.t(
            "云端同步用于卸载重装、换机和备份恢复。同步过程中可能受到网络、备案状态、第三方服务状态或服务器配置影响。建议重要数据定期确认已成功同步，并保留必要的本地记录。",
            "Cloud sync is intended for reinstalling, changing devices, and backup recovery. Sync may be affected by network conditions, regulatory status, third-party service status, or server configuration. You should periodically confirm important data has synced successfully and keep any necessary local records.",
        ),
        copy.t("收费功能", "Paid features") to copy.t(
            "如未来提供收费功能，我们会在购买前明确展示价格、服务内容、有效期和使用规则。未购买收费功能不影响本地记录功能的基本使用。",
            "If paid features are offered in the future, pricing, service details, validity period, and usage rules will be clearly shown before purchase. Not purchasing paid features will not affect basic local record keeping.",
        ),
        copy.t("账号和数据删除", "Account and data deletion") to copy.t(
            "你可以在 App 内删除本机记录；登录云同步后，可以在云同步页面发起删除云端账号和云端同步数据。删除操作可能不可恢复，请谨慎确认。",
            "You can delete local records in the app. After signing in to cloud sync, you can request deletion of the cloud account and synced cloud data from the cloud sync screen. Deletion may be irreversible, so please confirm carefully.",
        ),
        copy.t("禁止行为", "Prohibited conduct") to copy.t(
            "你不得利用本 App 上传违法、侵权、恶意或破坏性内容，不得攻击、干扰云同步服务，不得尝试绕过账号安全机制或影响其他用户正常使用。",
            "You must not use the app to upload illegal, infringing, malicious, or destructive content. You must not attack or interfere with cloud sync services, attempt to bypass account security mechanisms, or affect other users' normal use.",
        ),
        copy.t("服务变更与中断", "Service changes and interruptions") to copy.t(
            "我们可能根据维护、备案、服务器迁移、第三方服务调整或功能升级需要，暂停或调整部分服务。我们会尽合理努力保障服务稳定，但不承诺云同步服务在任何时间均无中断。",
            "We may suspend or adjust parts of the service for maintenance, regulatory filing, server migration, third-party service changes, or feature upgrades. We make reasonable efforts to keep the service stable, but do not promise that cloud sync will be uninterrupted at all times.",
        ),
        copy.t("责任限制", "Limitation of liability") to copy.t(
            "在法律允许范围内，本 App 作为记录工具提供。因车辆实际状况、维修质量、用户录入错误、未及时保养、网络服务中断或第三方服务异常导致的损失，开发者不承担超出工具服务范围的责任。",
            "To the extent permitted by law, the app is provided as a record keeping tool. The developer is not responsible beyond the scope of the tool service for losses caused by the actual condition of a motorcycle, repair quality, user input errors, delayed maintenance, network interruptions, or third-party service issues.",
        ),
        copy.t("协议变更", "Agreement changes") to copy.t(
            "我们可能根据功能变化更新本协议和隐私政策。更新后会在 App 内或网页端展示新的文本，继续使用即表示你理解并接受更新内容。",
            "We may update this agreement and the privacy policy as features change. The updated text will be shown in the app or on the web. Continuing to use the app means you understand and accept the updated terms.",
        ),
    )

/*
 * Supplies the app's user-facing text and its locale-dependent settings defaults. Two AppCopy
 * instances hold the fixed strings in Chinese and English, and appCopy picks one by language. The
 * extension functions build extra or parameterized text through t, which returns the English or
 * Chinese argument depending on which copy it is called on. defaultAppSettings derives first-run
 * settings from the build type, and resolveAppSettings applies the same build check to stored
 * settings, forcing China-region values on domestic builds.
 */
package ren.ahren.motomaintenance

/**
 * Its garageTitle must stay different from EnglishCopy's, because t compares against that title to
 * choose a language. dueWarning is a function of the item count; for example, 3 gives "有 3
 * 项保养即将到期或已过期".
 */
val ChineseCopy = AppCopy(
    garageTitle = "我的车库", selectVehicle = "选择车辆", feedbackAction = "用户反馈", legalAction = "隐私与协议", syncAction = "同步/备份",
    themeAction = "主题", homeTab = "首页", fuelTab = "油耗", entryTab = "录入", maintenanceTab = "保养", fuelSection = "油耗信息",
    entrySection = "录入数据", maintenanceSection = "保养项目",
    noFuelTitle = "暂无油耗记录", noFuelSubtitle = "点「记录加油」先记一笔满箱。再记一笔满箱后，就能算出这段油耗。",
    noMaintenanceTitle = "暂无保养记录", noMaintenanceSubtitle = "点「记录保养」，按项目看周期和下次该做什么。",
    dueWarning = { n -> "有 $n 项保养即将到期或已过期" }, addFuel = "记录加油", addMaintenance = "记录保养",
    nameLabel = "名称", modelLabel = "车型", currentMileageLabel = "当前里程 (km)", uploadPhoto = "上传照片", save = "保存",
    currentMileageMetric = "当前里程", maintenanceProjectsMetric = "保养项目", maintenanceTotalMetric = "保养总额", averageFuelMetric = "平均油耗",
    monthlyFuelMetric = "本月加油金额", totalFuelMetric = "总加油金额", itemUnit = "项", more = "更多", collapse = "收起",
    editInfo = "编辑信息", feedbackTitle = "用户反馈", feedbackSection = "反馈内容", feedbackContentLabel = "问题或建议",
    feedbackPlaceholder = "例如：在哪个页面遇到问题、点击了什么、期望是什么...", contactLabel = "联系方式（选填）",
    contactPlaceholder = "邮箱或微信，便于后续沟通", includeDiagnosticsTitle = "附带诊断信息",
    includeDiagnosticsBody = "仅包含 App 版本、设备型号、网络状态、云同步状态和记录数量，不包含具体车辆记录内容。",
    submit = "提交", cancel = "取消", feedbackEmptyError = "请输入反馈内容后再提交。",
    cloudTitle = "云端同步", accountLoginSection = "账号登录", emailLabel = "邮箱", passwordLabel = "密码",
    passwordPlaceholder = "请输入密码", cloudLoginHelp = "用邮箱账号登录后，卸载重装或换机仍可通过同一邮箱恢复云端数据。",
    signIn = "登录", signUp = "注册", resendVerification = "重发验证邮件", passwordReset = "邮箱找回密码",
    runDiagnostics = "诊断云同步连接", accountStatusSection = "账号状态", cloudLoggedIn = "已登录云同步", accountIdPrefix = "账号 ID",
    uploadLocal = "上传本机", downloadCloud = "下载云端", signOut = "退出登录", deleteCloudAccount = "删除云端账号和数据",
    localBackupSection = "本地备份",
    localBackupBody = "导出备份可用于换机、重装或手动保存；导入时可选择合并或覆盖本机数据。",
    exportBackup = "导出备份", importBackup = "导入备份", done = "完成", cloudDefaultLoggedIn = "已登录，可以同步",
    cloudDefaultLoggedOut = "本地数据仍会正常保存，云同步需先登录。", processing = "处理中...",
    apiNotConfigured = "请先配置 API 服务地址。",
    privacyTitle = "隐私保护提示", privacyIntroSection = "使用前说明",
    privacyAgreeBody = "请阅读并同意隐私政策和用户协议后继续使用。",
    privacyPolicy = "隐私政策", userAgreement = "用户协议",
    privacyDeclinedMessage = "不同意将无法继续使用 App 的记录和云同步功能。你仍可查看隐私政策和用户协议后再决定。",
    agreeContinue = "同意并继续", decline = "不同意",
    openLatest = "打开网页最新版",
    acknowledge = "我知道了",
)

/**
 * garageTitle "Garage" is the marker t checks. Changing it here changes it for the comparison as
 * well, but any other copy that reused the same title would also be treated as English.
 */
val EnglishCopy = AppCopy(
    garageTitle = "Garage", selectVehicle = "Select motorcycle", feedbackAction = "Feedback",
    legalAction = "Privacy and terms", syncAction = "Sync / backup", themeAction = "Theme", homeTab = "Home",
    fuelTab = "Fuel", entryTab = "Add", maintenanceTab = "Service", fuelSection = "Fuel log",
    entrySection = "Add record", maintenanceSection = "Maintenance",
    noFuelTitle = "No fuel records yet",
    noFuelSubtitle = "Tap Log fuel and log a full tank. After the next full fill, the app can compute that segment.",
    noMaintenanceTitle = "No maintenance records yet",
    noMaintenanceSubtitle = "Tap Log service. Items group so you can see the interval and what's next.",
    dueWarning = { n -> "$n maintenance item(s) due soon or overdue" }, addFuel = "Log fuel",
    addMaintenance = "Log service", nameLabel = "Name", modelLabel = "Model", currentMileageLabel = "Current mileage (km)",
    uploadPhoto = "Add photo", save = "Save", currentMileageMetric = "Mileage", maintenanceProjectsMetric = "Items",
    maintenanceTotalMetric = "Service total", averageFuelMetric = "Avg fuel", monthlyFuelMetric = "Fuel this month",
    totalFuelMetric = "Fuel total", itemUnit = "items", more = "More", collapse = "Less", editInfo = "Edit",
    feedbackTitle = "Feedback", feedbackSection = "Tell us what happened", feedbackContentLabel = "Issue or suggestion",
    feedbackPlaceholder = "For example: which screen, what you tapped, and what you expected...",
    contactLabel = "Contact (optional)", contactPlaceholder = "Email address for follow-up",
    includeDiagnosticsTitle = "Include diagnostics",
    includeDiagnosticsBody = "Includes app version, device model, network state, sync state, and record counts. It does not include your motorcycle records.",
    submit = "Submit", cancel = "Cancel", feedbackEmptyError = "Please enter your feedback before submitting.",
    cloudTitle = "Cloud sync", accountLoginSection = "Account", emailLabel = "Email", passwordLabel = "Password",
    passwordPlaceholder = "Enter password", cloudLoginHelp = "Sign in with email to restore cloud data after reinstalling or switching phones.",
    signIn = "Sign in", signUp = "Sign up", resendVerification = "Resend verification",
    passwordReset = "Reset password", runDiagnostics = "Check connection", accountStatusSection = "Account status",
    cloudLoggedIn = "Cloud sync is signed in", accountIdPrefix = "Account ID", uploadLocal = "Upload local",
    downloadCloud = "Download cloud", signOut = "Sign out", deleteCloudAccount = "Delete cloud account and data",
    localBackupSection = "Local backup",
    localBackupBody = "Export a backup for reinstalling, switching phones, or manual storage. Imports can merge or replace local data.",
    exportBackup = "Export", importBackup = "Import", done = "Done", cloudDefaultLoggedIn = "Signed in and ready to sync",
    cloudDefaultLoggedOut = "Your data is still saved locally. Sign in only if you want cloud sync.",
    processing = "Working...",
    apiNotConfigured = "API service address is not configured.",
    privacyTitle = "Privacy notice", privacyIntroSection = "Before you start",
    privacyAgreeBody = "Please read and accept the Privacy Policy and Terms before continuing.",
    privacyPolicy = "Privacy Policy", userAgreement = "Terms",
    privacyDeclinedMessage = "You need to accept the Privacy Policy and Terms before using records and cloud sync. You can review them first.",
    agreeContinue = "Agree and continue", decline = "Decline",
    openLatest = "Open latest web version",
    acknowledge = "Got it",
)

/**
 * Only the build flag is read. Region and language follow from it, and the currency, units and
 * date format are then taken from the region, so the two always start out consistent.
 */
fun defaultAppSettings(isOverseasBuild: Boolean): AppSettings {
    // An overseas build gets GLOBAL and ENGLISH; any other build gets CHINA and CHINESE.
    val region = if (isOverseasBuild) AppRegion.GLOBAL else AppRegion.CHINA
    val language = if (isOverseasBuild) AppLanguage.ENGLISH else AppLanguage.CHINESE
    // Reminders, the 500 km and 7 day advance values and the SYSTEM theme are the same for both
    // builds.
    return AppSettings(
        language = language,
        region = region,
        currency = defaultCurrencyFor(region),
        distanceUnit = defaultDistanceFor(region),
        volumeUnit = defaultVolumeFor(region),
        fuelEconomyUnit = defaultFuelEconomyFor(region),
        maintenanceRemindersEnabled = true,
        reminderAdvanceKm = 500,
        reminderAdvanceDays = 7,
        dateFormat = defaultDateFormatFor(region),
        theme = ThemePreference.SYSTEM,
    )
}

/**
 * This replaces the region and every value derived from it with China defaults, whatever was
 * stored. Language, theme, the reminder switch and the alert thresholds are kept.
 */
fun AppSettings.withLockedDomesticLocale(): AppSettings {
    val china = AppRegion.CHINA
    return copy(
        region = china,
        currency = defaultCurrencyFor(china),
        distanceUnit = defaultDistanceFor(china),
        volumeUnit = defaultVolumeFor(china),
        fuelEconomyUnit = defaultFuelEconomyFor(china),
        dateFormat = defaultDateFormatFor(china),
    )
}

/**
 * For example, a stored GLOBAL region on a domestic build comes back as CHINA with China unit
 * defaults, while language and theme pass through unchanged.
 */
fun resolveAppSettings(stored: AppSettings, isOverseasBuild: Boolean): AppSettings {
    // This uses the same test that decides whether locale pickers are shown, so stored locale
    // choices are kept only where the user could have made them.
    if (showsSettingsLocalePickers(isOverseasBuild)) return stored
    return stored.withLockedDomesticLocale()
}

fun appCopy(language: AppLanguage): AppCopy {
    // Every value other than ENGLISH, including SYSTEM, yields ChineseCopy.
    return if (language == AppLanguage.ENGLISH) EnglishCopy else ChineseCopy
}

// The copy's language is told apart by its garage title.
fun AppCopy.t(chinese: String, english: String): String {
    // Both ChineseCopy and any other copy whose title is not "Garage" get the Chinese argument.
    return if (garageTitle == EnglishCopy.garageTitle) english else chinese
}

/**
 * priorFullTank only matters when tankFull is true. With tankFull false the plain saved message is
 * returned whatever it holds.
 */
fun AppCopy.fuelSavedNotice(
    liters: Double,
    tankFull: Boolean,
    settings: AppSettings,
    priorFullTank: Boolean,
): String {
    // The volume text is formatted once from the settings and shared by all three messages.
    val amount = formatVolume(liters, settings)
    // This case must be checked before the tankFull-only branch, since both flags true would also
    // match that one. Example: true and true gives the "segment is recorded" text.
    if (tankFull && priorFullTank) {
        return t(
            chinese = "已记 $amount · 本段可算油耗",
            english = "Saved $amount · this tank-full segment is recorded",
        )
    }
    // Example: tankFull true with priorFullTank false prompts for one more full tank.
    if (tankFull) {
        return t(
            chinese = "已记 $amount · 再记一满箱可算油耗",
            english = "Saved $amount · one more full tank computes economy",
        )
    }
    return t(chinese = "已记 $amount", english = "Saved $amount")
}

fun AppCopy.maintenanceItemsLabel(): String =
    t("保养项目（可多选）", "Service items (select any)")

fun AppCopy.maintenanceItemsRequired(): String =
    t("请至少选择一个项目", "Select at least one item.")

fun AppCopy.maintenanceCustomItemLabel(): String =
    t("自定义项目", "Custom item")

fun AppCopy.maintenanceAddCustomItem(): String =
    t("加入并勾选", "Add and select")

/**
 * The currency symbol is placed in the label in both languages.
 */
fun AppCopy.maintenanceTotalCostLabel(currency: CurrencyUnit): String =
    t("总花费 (${currency.symbol()})", "Total cost (${currency.symbol()})")

/**
 * The summary is built from the list returned by distinctMaintenanceItemNames, not from the raw
 * names.
 */
fun AppCopy.maintenanceItemsSummary(names: List<String>): String {
    val normalized = distinctMaintenanceItemNames(names)
    return when (normalized.size) {
        // An empty list yields an empty string and no placeholder text.
        0 -> ""
        1 -> normalized[0]
        // Chinese joins two names with "、", while English uses a comma.
        2 -> t(
            "${normalized[0]}、${normalized[1]}",
            "${normalized[0]}, ${normalized[1]}",
        )
        else -> t(
            "${normalized[0]} 等 ${normalized.size} 项",
            "${normalized[0]} and ${normalized.size} items",
        )
    }
}

fun AppCopy.maintenanceSavedNotice(itemName: String): String {
    // The name is trimmed before the emptiness check, so "  " falls back to the localized word for
    // service, giving "Saved service · service" in English.
    val label = itemName.trim().ifEmpty { t("保养", "service") }
    return t("已记保养 · $label", "Saved service · $label")
}

fun AppCopy.deleteControlLabel(): String = t("删除", "Delete")

fun AppCopy.firstRunLaterLabel(): String = t("稍后再说", "Later")

fun AppCopy.headerCloudSyncLabel(): String = t("云同步", "Cloud sync")

fun AppCopy.regionChipHint(): String = t(
    "切换地区只改合规和市场默认依据，不会改动已选的币种、单位和日期格式。",
    "Changing region updates compliance and market defaults only. Currency, units, and date format stay as you set them.",
)

/**
 * These labels are shown in the current copy's language.
 */
fun AppLanguage.label(copy: AppCopy): String = when (this) {
    AppLanguage.SYSTEM -> copy.t("跟随系统", "System")
    AppLanguage.CHINESE -> copy.t("简体中文", "Chinese")
    // ENGLISH returns the same literal under either copy, without calling t.
    AppLanguage.ENGLISH -> "English"
}

fun AppRegion.label(copy: AppCopy): String = when (this) {
    AppRegion.CHINA -> copy.t("中国大陆", "Mainland China")
    AppRegion.GLOBAL -> copy.t("全球", "Global")
}

fun ThemePreference.label(copy: AppCopy): String = when (this) {
    ThemePreference.SYSTEM -> copy.t("跟随系统", "Follow system")
    ThemePreference.LIGHT -> copy.t("浅色", "Light")
    ThemePreference.DARK -> copy.t("深色", "Dark")
}

/**
 * Locale pickers appear only on overseas builds. Domestic builds hide them, and resolveAppSettings
 * locks their locale values to China.
 */
fun showsSettingsLocalePickers(isOverseasBuild: Boolean): Boolean = isOverseasBuild

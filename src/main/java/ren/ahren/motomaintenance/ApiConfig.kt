/*
 * Holds the runtime API address, release market and Turnstile key in volatile fields, so a write
 * on one thread is seen by readers on others; the derived checks reread these fields on every
 * access.
 */
package ren.ahren.motomaintenance

/**
 * API 地址配置（运行时设置）
 */
object ApiConfig {
    @Volatile
    var URL: String = ""

    /**
     * 发行市场：`overseas` 需要 Turnstile 验证。
     */
    @Volatile
    var market: String = ""

    /**
     * Turnstile 公钥；为空表示未配置。
     */
    @Volatile
    var turnstileSiteKey: String = ""

    fun isOverseasMarket(): Boolean = market.equals("overseas", ignoreCase = true)

    val requiresTurnstile: Boolean get() = isOverseasMarket()
    val hasTurnstileSiteKey: Boolean get() = turnstileSiteKey.isNotBlank()

    val host: String
        get() = URL.removePrefix("https://").removePrefix("http://")

    /**
     * A plain http address counts as unconfigured, even though host strips either scheme.
     */
    fun isConfigured(): Boolean = URL.startsWith("https://")
}

package ren.ahren.motomaintenance

// 地区设置
enum class AppRegion {
    /**
     * Switched through AppSettings.withRegion, which keeps all other settings.
     */
    CHINA,     // 中国
    GLOBAL     // 国际
}

package ren.ahren.motomaintenance

// 应用语言设置
enum class AppLanguage {
    /**
     * resolvedLanguage() turns SYSTEM into CHINESE or ENGLISH, never SYSTEM.
     */
    SYSTEM,    // 跟随系统
    CHINESE,   // 中文
    ENGLISH    // English
}

package com.elvevik.memoryloop.data

/** 应用配置快照（不可变数据类）。 */
data class AppSettings(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val distillModel: String,
    val systemPrompt: String,
    val enabled: Boolean,
    val autoArchive: Boolean,
    val autoDistill: Boolean,
    val autoRecall: Boolean,
    val recallTopK: Int,
    /** 正文字号倍率。 */
    val fontScale: Float = 1f,
    /** 复习提醒开关，默认开。 */
    val reminderEnabled: Boolean = true,
) {
    /**
     * A whitespace-only key or URL, or the placeholder key, counts as missing; model and the enabled
     * flag are not checked.
     */
    val ready: Boolean get() =
        apiKey.isNotBlank() && apiKey != SettingsRepository.DEFAULT_API_KEY && baseUrl.isNotBlank()
}

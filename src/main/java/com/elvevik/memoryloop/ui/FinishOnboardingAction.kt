/*
 * Optionally seeds example memories, marks onboarding done, and sets a toast chosen by seed.
 */
package com.elvevik.memoryloop.ui

internal class FinishOnboardingAction(private val seed: Boolean, private val model: MemoryViewModel) {
    suspend fun execute() {
        // If seeding throws, setOnboarded and the toast never run.
        if (seed) model.repo.seedExamples()
        model.settingsRepo.setOnboarded()
        model._toast.value = if (seed) "已导入示例记忆，开整！" else "已跳过引导"
    }
}

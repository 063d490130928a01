package com.zenriro.driver.features.register

/**
 * Refreshes the registration status, then uploads any documents that are still pending.
 */
internal suspend fun refreshAndUploadPending(model: RegisterStatusModel, baseURL: String) {
    // Sequential: uploading starts only after the refresh returns, whether it succeeded or failed.
    model.refresh(baseURL)
    model.uploadPending(baseURL)
}

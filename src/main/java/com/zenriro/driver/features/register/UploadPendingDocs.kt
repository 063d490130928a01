/*
 * Delegates to the model's pending-document upload for the given base URL.
 */
package com.zenriro.driver.features.register

internal suspend fun uploadPendingDocs(model: RegisterStatusModel, baseURL: String) { model.uploadPending(baseURL) }

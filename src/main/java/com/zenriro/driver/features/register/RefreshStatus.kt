/*
 * Delegates to the model's refresh for the given base URL.
 */
package com.zenriro.driver.features.register

internal suspend fun refreshStatus(model: RegisterStatusModel, baseURL: String) { model.refresh(baseURL) }

/*
 * Submits the model to the configured server URL, passing the online state.
 */
package com.zenriro.driver.features.register

import com.zenriro.driver.app.DriverState

internal suspend fun submitRegistration(model: RegisterModel, app: DriverState) {
    model.submit(app.cfg.serverURL, app.online)
}

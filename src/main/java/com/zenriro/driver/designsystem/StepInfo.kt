/*
 * Holds one delivery step's display texts and its StepState.
 */
package com.zenriro.driver.designsystem

data class StepInfo(val no: String, val title: String, val note: String, val state: StepState)

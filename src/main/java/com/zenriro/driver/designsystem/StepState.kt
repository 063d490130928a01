package com.zenriro.driver.designsystem

/** Teslim adımlarının akış durumu. */
enum class StepState { DONE, ACTIVE, WAITING }

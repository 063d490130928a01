package com.zenriro.driver.hardware

import java.io.File

/** Fields read off a loader sheet, with an optional photo of it. */
data class LoaderFields(
    val name: String,
    val badge: String,
    val source: String,
    val photo: File? = null,
)

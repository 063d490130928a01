package com.zenriro.driver.data

import com.zenriro.driver.domain.Load
import org.json.JSONArray

/**
 * A null array gives zero iterations, so the !! is only reached when the array is non-null.
 */
fun JSONArray?.toLoads(): List<Load> {
    val out = mutableListOf<Load>()
    for (i in 0 until (this?.length() ?: 0)) out.add(Load.fromJson(this!!.getJSONObject(i)))
    return out
}

fun JSONArray?.toStrings(): List<String> {
    val out = mutableListOf<String>()
    for (i in 0 until (this?.length() ?: 0)) out.add(this!!.optString(i))
    return out
}

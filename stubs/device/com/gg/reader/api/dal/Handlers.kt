// STAND-IN, not the real GG reader SDK (com.gg.reader.api.dal): the reader callbacks GClient calls.
package com.gg.reader.api.dal

import com.gg.reader.api.protocol.gx.LogBaseAccessInfo
import com.gg.reader.api.protocol.gx.LogBaseEpcInfo

fun interface HandlerTagEpcLog {
    fun log(readerName: String, info: LogBaseEpcInfo)
}

fun interface HandlerTcpDisconnected {
    fun log(readerName: String)
}

fun interface HandlerAccessLog {
    fun log(readerName: String, info: LogBaseAccessInfo)
}

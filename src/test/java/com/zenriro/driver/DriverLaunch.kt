package com.zenriro.driver

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (not a test: Surefire's names don't match it): starts the stand-in server, points the
 * app's server setting at it, launches MainActivity under Robolectric and reads commands from standard
 * input — `tap TEXT`, `keys DIGITS` (on a keypad), `type TEXT`, `back`, `wait SECONDS`, `quit`. After each it writes a PNG of the screen
 * under target/screens/ and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DriverLaunch {
    @Test
    fun run() {
        val host = Host()
        println("stand-in server: ${host.server.baseURL}")
        host.seed()
        host.network(true)
        host.launch()
        var n = 0
        fun show() {
            println("screen ${host.shot("screen-%03d".format(n++)).path}")
            host.texts().forEach { println("  | $it") }
        }
        show()
        while (true) {
            val line = readLine()?.trim() ?: break
            val (cmd, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            runCatching {
                when (cmd) {
                    "tap" -> { host.reveal(arg); host.press(arg) }
                    "keys" -> host.keys(arg)
                    "type" -> host.type(arg)
                    "back" -> host.back()
                    "wait" -> host.advance(Duration.ofMillis(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
                    "quit" -> { host.close(); return }
                    else -> println("commands: tap TEXT | keys DIGITS | type TEXT | back | wait SECONDS | quit")
                }
            }.onFailure { println("! ${it.message}") }
            show()
        }
        host.close()
    }
}

fun main() {
    val result = JUnitCore.runClasses(DriverLaunch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

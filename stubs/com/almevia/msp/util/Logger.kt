// Plain stand-in for the MSP mediation SDK's logger: prints each line.
package com.almevia.msp.util

object Logger {
    fun info(message: String) = println(message)
}

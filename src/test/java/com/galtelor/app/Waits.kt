package com.galtelor.app

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, and moves the simulated clock on as fast as real time passes, until
 * [condition] holds, while the app's network and player threads do their work.
 */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms] of real time, for checks that something does not happen. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor("$ms ms", ms + 5_000) { System.currentTimeMillis() >= end }
}

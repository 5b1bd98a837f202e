/*
 * Measures milliseconds elapsed since the timer object was created.
 */
package com.syratec.emailproxy;

public class ProfileTimer {
    private long start = System.currentTimeMillis();

    public long getElapsedTime() {
        return System.currentTimeMillis() - start;
    }
}

/* Stand-in for the AGC logger library: it hands each line to the recorder that was set. */
package com.huawei.agconnect.crash.symbol.lib.log

class AGCLogger {
    interface Recorder {
        void record(String level, String message)
    }

    private static Recorder recorder

    static void setRecorder(Recorder value) { recorder = value }

    static void warn(String message) { recorder?.record('warn', message) }

    static void info(String message) { recorder?.record('info', message) }
}

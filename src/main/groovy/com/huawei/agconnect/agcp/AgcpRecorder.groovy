/*
 * Passes each AGC logger line to the Gradle project's logger. Lines at level 'warn' are logged as
 * warnings; every other level goes to info, which Gradle shows only at info level or lower.
 */
package com.huawei.agconnect.agcp

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import org.gradle.api.Project

/**
 * Writes the AGC logger's lines to the project's logger.
 */
class AgcpRecorder implements AGCLogger.Recorder {
    private final Project project

    AgcpRecorder(Project project) {
        this.project = project
    }

    void record(String level, String message) {
        if (level == 'warn') {
            project.logger.warn(message)
        } else {
            project.logger.info(message)
        }
    }
}

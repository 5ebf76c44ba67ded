/*
 * Writes progress lines through the shared logger queue only when the reporter flag is true;
 * otherwise both methods do nothing.
 */
package unnamed;

import whitesource.analysis.utils.LoggerQueueSingleton;

/**
 * Logs the analysis progress when the host asked for reports.
 */
public class ProgressReporter {

    public void report(boolean reporter, int level) {
        if (reporter) {
            LoggerQueueSingleton.getInstance().safeLogInfo("analysis step done, level " + level, ProgressReporter.class);
        }
    }

    public void report(boolean reporter, double percent, int level) {
        if (reporter) {
            // The percent is printed with one decimal, e.g. 42.34 and level 2 give "analysis 42.3%
            // done, level 2"; "%%" prints the literal sign.
            LoggerQueueSingleton.getInstance().safeLogInfo(String.format("analysis %.1f%% done, level %d", percent, level), ProgressReporter.class);
        }
    }
}

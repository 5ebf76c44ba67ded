// Stand-in for the scanning agent's logger (outside API that no registry serves): prints to stderr.
package whitesource.analysis.utils;

public class LoggerQueueSingleton {
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public void safeLogInfo(String message, Class<?> source) {
        System.err.println("[INFO] " + source.getSimpleName() + " " + message);
    }

    public void safeLogInfo(Object value, String label, Class<?> source) {
        safeLogInfo(label + " " + value, source);
    }

    public void error(Object code, String id, String message, Class<?> source) {
        System.err.println("[ERROR] " + code + " " + id + " " + source.getSimpleName() + " " + message);
    }
}

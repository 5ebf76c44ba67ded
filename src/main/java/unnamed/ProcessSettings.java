package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProcessSettings {
    final List<String>     command;
    final File             directory;
    final Map<String, String> environment;
    final Set<Integer>     exitCodes;

    /**
     * The command list, directory, environment and exit codes are stored as given. ProcessRunner
     * passes fresh copies.
     */
    public ProcessSettings(final List<String> command, final File directory, final Map<String, String> environment, final Set<Integer> exitCodes) {
        this.command     = command;
        this.directory   = directory;
        this.environment = environment;
        this.exitCodes   = exitCodes;
    }
}

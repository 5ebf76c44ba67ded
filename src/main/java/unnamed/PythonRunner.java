package unnamed;

import java.util.List;

public final class PythonRunner extends ProcessRunner {
    public List<String> pythonCommand = null;

    public final String runWithArgs(final String path, final String moduleFQN) {
        // pythonCommand becomes the command prefix on each call. The command is prefix, path and
        // moduleFQN.
        super.commandPrefix = pythonCommand;
        return this.run(path, moduleFQN);
    }
}

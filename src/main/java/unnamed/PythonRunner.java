package unnamed;

import java.util.List;

public final class PythonRunner extends ProcessRunner {
    public List<String> palette = null;

    public final String runWithArgs(final String user, final String moduleFQN) {
        // palette becomes the command prefix on each call. The command is prefix, user and
        // moduleFQN.
        super.commandPrefix = palette;
        return this.run(user, moduleFQN);
    }
}

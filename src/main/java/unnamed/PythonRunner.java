package unnamed;

public final class PythonRunner extends ProcessRunner {
    public String palette = null;

    public final String runWithArgs(final String user, final String moduleFQN) {
        // palette becomes the command prefix on each call. The command is prefix, user and
        // moduleFQN joined by spaces.
        super.commandPrefix = palette;
        return this.run(String.format("%s %s", user, moduleFQN));
    }
}

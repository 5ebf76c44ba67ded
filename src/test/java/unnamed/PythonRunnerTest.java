package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PythonRunnerTest {

    @Test
    void runsTheCommandAndReturnsItsOutput() {
        PythonRunner runner = new PythonRunner();
        // the command is split on spaces, so the script separates with a tab
        runner.palette = "python3 -c import\tsys;print(sys.argv[1:])";
        assertEquals("['user', 'mod.name']\n", runner.runWithArgs("user", "mod.name"));
    }

    @Test
    void failsWithTheProcessErrorOutputOnNonZeroExit() {
        PythonRunner runner = new PythonRunner();
        runner.palette = "python3 -c import\tsys;sys.stderr.write('bad-input');sys.exit(3)";
        RuntimeException failure = assertThrows(RuntimeException.class, () -> runner.runWithArgs("a", "b"));
        assertTrue(failure.getCause().getMessage().contains("exit code = 3"));
        assertTrue(failure.getCause().getMessage().contains("bad-input"));
    }
}

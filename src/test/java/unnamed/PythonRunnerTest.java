/*
 * Checks PythonRunner with its pythonCommand replaced by an inline python3 -c script: the given
 * arguments are passed after the command and the standard output comes back as a string. A
 * non-zero exit throws a RuntimeException whose cause's message carries the exit code and the
 * standard error text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PythonRunnerTest {

    @Test
    void runsTheCommandAndReturnsItsOutput() {
        PythonRunner runner = new PythonRunner();
        // With -c, sys.argv[1:] holds exactly the arguments runWithArgs passes after the command.
        runner.pythonCommand = List.of("python3", "-c", "import sys;print(sys.argv[1:])");
        // an argument with a space stays one argument
        assertEquals("['my project/main.py', 'mod.name']\n", runner.runWithArgs("my project/main.py", "mod.name"));
    }

    @Test
    void failsWithTheProcessErrorOutputOnNonZeroExit() {
        PythonRunner runner = new PythonRunner();
        runner.pythonCommand = List.of("python3", "-c", "import sys;sys.stderr.write('bad-input');sys.exit(3)");
        RuntimeException failure = assertThrows(RuntimeException.class, () -> runner.runWithArgs("a", "b"));
        assertTrue(failure.getCause().getMessage().contains("exit code = 3"));
        assertTrue(failure.getCause().getMessage().contains("bad-input"));
    }
}

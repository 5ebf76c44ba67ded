/*
 * Writes main.py and lib.py into a temp project, runs PythonAnalyzer with main.py as the entry and
 * compares the returned edges, each written "caller -> callee". A node is a file name for
 * module-level code and file:function or file:Class.method otherwise; importing a project file
 * gives a file-to-file edge. The expected lists are in lexical order, and because they are
 * compared as lists, the returned order must match.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs two-module projects through PythonAnalyzer (surefire runs in target/, so ../python holds the
 * script).
 */
class PythonAnalyzerTest {

    @TempDir
    Path project;

    private List<String> analyze(String main, String lib) throws Exception {
        Files.writeString(project.resolve("lib.py"), lib);
        Files.writeString(project.resolve("main.py"), main);
        return PythonAnalyzer.analyze(project.toFile(), new File(project.toFile(), "main.py"));
    }

    @Test
    void findsConstructorMethodAndFunctionCalls() throws Exception {
        // run(*items, mode='fast', level=2) still resolves to lib.run despite the star and keyword
        // arguments. Service('x') gives an edge to Service.__init__, and svc.work resolves to
        // Service.work through the type of svc.
        List<String> edges = analyze(String.join("\n",
            "import os",
            "import lib",
            "from lib import run",
            "class Service:",
            "    def __init__(self, name):",
            "        self.name = name",
            "    def work(self, items):",
            "        return run(*items, mode='fast', level=2)",
            "svc = Service('x')",
            "svc.work([1, 2])",
            "lib.after()", ""), String.join("\n",
            "def run(*args, **kwargs):",
            "    return args",
            "def unused():",
            "    pass",
            "def after():",
            "    pass", ""));
        // os is no project file: skipped; unused is never called: no edge
        assertEquals(List.of(
            "main.py -> lib.py",
            "main.py -> lib.py:after",
            "main.py -> main.py:Service.__init__",
            "main.py -> main.py:Service.work",
            "main.py:Service.work -> lib.py:run"), edges);
    }

    @Test
    void analysisGoesOnPastRecursionAndImportCycles() throws Exception {
        // fact calls itself, and lib.fa calls back into main.helper while lib imports main. Each
        // cyclic edge appears once, for example main.py:fact -> main.py:fact, and both main.py ->
        // lib.py and lib.py -> main.py are listed.
        List<String> edges = analyze(String.join("\n",
            "import lib",
            "def fact(n):",
            "    if n <= 1:",
            "        return 1",
            "    return n * fact(n - 1)",
            "def helper():",
            "    return 1",
            "def run():",
            "    x = fact(3)",
            "    helper()",
            "    return lib.fa()",
            "run()", ""), String.join("\n",
            "import main",
            "def fa():",
            "    return main.helper()", ""));
        assertEquals(List.of(
            "lib.py -> main.py",
            "lib.py:fa -> main.py:helper",
            "main.py -> lib.py",
            "main.py -> main.py:run",
            "main.py:fact -> main.py:fact",
            "main.py:run -> lib.py:fa",
            "main.py:run -> main.py:fact",
            "main.py:run -> main.py:helper"), edges);
    }

    @Test
    void inheritedMethodsAndDefaultConstructorsResolve() throws Exception {
        // Child defines no __init__, yet it gives an edge to main.py:Child.__init__, while Sub()
        // maps to the inherited lib.py:Mid.__init__. Child().hello() resolves to Base.hello
        // through the base class, and no edge comes from Mid.greet's audit call.
        List<String> edges = analyze(String.join("\n",
            "from lib import Base, Sub",
            "class Child(Base):",
            "    pass",
            "def make():",
            "    return Child()",
            "Child().hello()",
            "s = Sub()",
            "s.greet()",
            "make()",
            "make().bye()", ""), String.join("\n",
            "def audit():",
            "    return 1",
            "class Base:",
            "    def hello(self):",
            "        return self",
            "    def bye(self):",
            "        return self",
            "class Mid:",
            "    def __init__(self):",
            "        audit()",
            "    def greet(self):",
            "        return audit()",
            "class Sub(Mid):",
            "    def greet(self):",
            "        return self", ""));
        // Sub's own greet hides Mid's; Sub() runs Mid's __init__ and is still a Sub; the second
        // make() reuses the first one's result, a Child
        assertEquals(List.of(
            "lib.py:Mid.__init__ -> lib.py:audit",
            "main.py -> lib.py",
            "main.py -> lib.py:Base.bye",
            "main.py -> lib.py:Base.hello",
            "main.py -> lib.py:Mid.__init__",
            "main.py -> lib.py:Sub.greet",
            "main.py -> main.py:Child.__init__",
            "main.py -> main.py:make",
            "main.py:make -> main.py:Child.__init__"), edges);
    }
}

/*
 * Builds small Node projects in a temp folder and checks DependencyResolver and DependencyContext.
 * The tests cover which application files reach a vulnerable file through require or import, the
 * file chain of each route, and Node-style module resolution. DependencyResolver keeps its paths
 * statically, so clearPaths must run before collectFiles for getPaths to hold only the current
 * run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import whitesource.analysis.utils.LoggerQueueSingleton;

class JsDependencyTest {
    @TempDir
    Path tmp;

    private String write(String path, String text) throws Exception {
        Path file = tmp.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // Real paths are returned so the expected values match the resolver's paths even where the
        // temp folder sits behind a symlink.
        return file.toRealPath().toString();
    }

    @Test
    void findsApplicationFilesReachingTheVulnerableFile() throws Exception {
        write("app/package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"lib\":\"1\",\"other\":\"2\"}}");
        String a = write("app/src/a.js", "const lib = require('lib');");
        String b = write("app/src/b.js", "import { parse } from 'lib/vuln';");
        String e = write("app/src/e.js", "const lib = require('lib');");
        // c.js reaches vuln only through other, which is left out of the project set passed to
        // collectFiles, and c.js is not among the expected files.
        write("app/src/c.js", "const other = require(\"other\");");
        // d.js reaches vuln only through b.js, yet it is absent from both the expected files and
        // the expected paths.
        write("app/src/d.js", "const path = require('path');\nconst b = require('./b');");
        write("app/node_modules/lib/package.json", "{\"name\":\"lib\",\"version\":\"1.0.0\"}");
        String index = write("app/node_modules/lib/index.js", "module.exports = require('./vuln');");
        String vuln = write("app/node_modules/lib/vuln.js", "exports.parse = s => eval(s);");
        write("app/node_modules/other/package.json", "{\"name\":\"other\",\"version\":\"2.0.0\"}");
        write("app/node_modules/other/index.js", "module.exports = require('lib/vuln');");
        // f.js reaches lib through a shared folder beside the application
        write("package.json", "{\"name\":\"shared\",\"version\":\"1.0.0\"}");
        String f = write("app/src/f.js", "require('../../shared/x');");
        String x = write("shared/x.js", "module.exports = require('../app/node_modules/lib');");

        DependencyResolver.clearPaths();
        Set<File> files = DependencyResolver.collectFiles(tmp.resolve("app").toString(), Set.of(new File(vuln)),
            new DotGraphStore(), LoggerQueueSingleton.getInstance(), true,
            Set.of(new StringPair("app", "1.0.0"), new StringPair("lib", "1.0.0"), new StringPair("shared", "1.0.0")));

        // a.js and e.js load the same module: both are found
        assertEquals(Set.of(new File(a), new File(b), new File(e), new File(f), new File(x), new File(index), new File(vuln)), files);
        // Each path runs from an application file to vuln.js. For example, f.js goes to
        // shared/x.js, which goes to lib/index.js and then to vuln.js.
        assertEquals(Set.of(List.of(a, index, vuln), List.of(b, vuln), List.of(e, index, vuln), List.of(f, x, index, vuln)),
            DependencyResolver.getPaths());
    }

    @Test
    void resolvesModulesLikeNode() throws Exception {
        write("app/node_modules/lib/package.json", "{\"name\":\"lib\",\"version\":\"1.0.0\",\"main\":\"dist/main\"}");
        String main = write("app/node_modules/lib/dist/main.js", "");
        String util = write("app/src/util/index.js", "");
        File root = tmp.resolve("app").toFile();
        File src = new File(root, "src");
        StringBuilder link = new StringBuilder();

        // lib resolves through the main entry dist/main in its package.json plus ".js", and link
        // receives the same resolved path.
        assertEquals(main, DependencyContext.resolveLocal(root, src, "lib", link));
        assertEquals(main, link.toString());
        // ./util is a folder, so its index.js is chosen; fs has no file in the project and yields
        // null.
        assertEquals(util, DependencyContext.resolveLocal(root, src, "./util", new StringBuilder()));
        assertNull(DependencyContext.resolveLocal(root, src, "fs", new StringBuilder()));
        // A file inside node_modules/lib matches lib's name and version, 1.0.0.
        assertEquals(new StringPair("lib", "1.0.0"), ProjectFileMatcher.match(main).orElse(null));
    }
}

// Stand-in for the scanning agent's Utils (outside API that no registry serves): groups dependencies by file.
package whitesource.analysis.utils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;

public class Utils {
    /** system path -> the dependencies found at that path */
    public Map<String, Set<DependencyInfo>> b(Collection<DependencyInfo> dependencies) {
        Map<String, Set<DependencyInfo>> byPath = new LinkedHashMap<>();
        for (DependencyInfo dependency : dependencies) {
            if (dependency != null && dependency.getSystemPath() != null) {
                byPath.computeIfAbsent(dependency.getSystemPath(), k -> new HashSet<>()).add(dependency);
            }
        }
        return byPath;
    }

    /** the paths joined with File.pathSeparator */
    public static String a(Map<String, Set<DependencyInfo>> pathToDependencies) {
        return String.join(File.pathSeparator, pathToDependencies.keySet());
    }
}

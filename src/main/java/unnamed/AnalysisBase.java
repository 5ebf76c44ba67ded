/*
 * Base of an analyser: it holds the host's context, a progress reporter and a map of vulnerability
 * statuses per library sha1. It also narrows a set of vulnerability elements to those whose class
 * is among given entries. Subclasses implement prepareAnalysis and can work on the filtered copy
 * that buildVulnerableElements returns.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public abstract class AnalysisBase {
    protected final AnalysisContext context;
    protected final ProgressReporter progressReporter = new ProgressReporter();
    /** sha1 -> vulnerability -> status */
    private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses = new HashMap<>();

    protected AnalysisBase(AnalysisContext context, AnalysisConfig config) {
        this.context = context;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller show up here.
     */
    public Map<String, Map<String, VulnerabilityAnalysisResult.Status>> getStatuses() {
        return statuses;
    }

    /**
     * A copy of elements keeping, per sha1, the elements whose class is in entries; libraries left
     * with none are dropped.
     */
    protected AnalysisVulnerabilityElements buildVulnerableElements(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements elements, Set<String> entries) {
        AnalysisVulnerabilityElements copy = elements.getClone();
        // An explicit iterator lets a library that ends up empty be removed while the loop runs.
        for (Iterator<Collection<AnalysisLibVulnerableElement>> libs = copy.getSha1ToElements().values().iterator(); libs.hasNext(); ) {
            Collection<AnalysisLibVulnerableElement> lib = libs.next();
            // An element string is taken up to its first colon as the class name. For example,
            // "p.C:m" is kept only when entries holds "p.C". A string with no colon is compared
            // whole.
            lib.forEach(element -> element.getElements().removeIf(e -> !entries.contains(e.getElement().split(":")[0])));
            // Runs after the inner filter, so an element whose list was emptied goes too, and then
            // a library with nothing left.
            lib.removeIf(element -> element.getElements().isEmpty());
            if (lib.isEmpty()) {
                libs.remove();
            }
        }
        return copy;
    }

    protected abstract void prepareAnalysis(AnalysisVulnerabilityElements elements, Path downloadDir, String dependenciesPath, Set<String> entries) throws IOException;
}

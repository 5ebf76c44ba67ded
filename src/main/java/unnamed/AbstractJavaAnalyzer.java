/*
 * Checks Java dependencies for vulnerable elements that the application can reach, and returns the
 * per-library traces along with a status map. analyze runs every step in order. It removes
 * duplicate dependencies by system path and gets a classpath and workspace from the subclass. It
 * then finds entry classes and writes the intermediate files to the output directory. For each
 * library it runs ClassEntryAnalyzer to collect reachable classes and class dependencies, then
 * builds traces with a time-limited call graph or, as a fallback, by walking the merged class
 * dependencies. processedKeys is reset on each analyze call, but processedPairs, classMap and
 * classOrigins keep their contents across calls on the same instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Subclasses supply the workspace, classpath, entry-class search, call graph building and a final
 * analysis step; analyze is final, so the order of these steps stays fixed.
 */
@SuppressWarnings("ALL")
public abstract class AbstractJavaAnalyzer extends AnalysisBase implements VulnerabilityAnalyzer {

    protected LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    /**
     * Handed to every TraceBuilder that addTraceToElement creates; nothing in this class assigns
     * it.
     */
    protected ReachabilityConfig reachabilityConfig;

    /**
     * Takes the flag returned by resolveClasspath; when it is true, the download directory is
     * deleted after runAnalysis.
     */
    private boolean deleteAfterAnalysis;
    protected DotGraphStore graphStore = new DotGraphStore();
    /**
     * Passed unchanged to each ClassEntryAnalyzer run; nothing in this class assigns it.
     */
    protected AcceptAllPredicate classFilter;
    /**
     * Holds two kinds of keys: sha1 plus vulnerability, and download directory plus element plus
     * entry classes. Both are used only as "already handled" markers.
     */
    private Map<String, Boolean> processedKeys;
    private Set<String> processedPairs = new HashSet<>();
    /**
     * Maps a class to the names that mergeDependencies collected for it from every
     * ClassEntryAnalyzer run; TraceBuilder reads it through classMap::get.
     */
    private Map<String, Set<String>> classMap = new HashMap<>();
    /**
     * Maps a class name to the origin string used as the first argument of each
     * AnalysisCodeInvocation in a trace; a class with no entry gives null there.
     */
    Map<String, String> classOrigins = new HashMap<>();
    String appPath;
    private VulnerabilityTracker vulnerabilityTracker = new VulnerabilityTracker();



    public AbstractJavaAnalyzer(AnalysisContext context, AnalysisConfig config) {
        super(context, config);
    }

    /**
     * Returns the combined trace result together with getStatuses(). The statuses are filled in
     * along the way by recordFailure and updateStatuses.
     */
    @Override
    public final AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(Collection<DependencyInfo> dependencies, String appPath, AnalysisVulnerabilityElements elements, ClasspathSettings classpathSettings, Collection<DependencyInfo> allDependencies, Utils utils) throws IOException, AnalysisException {
        // keep only the first dependency for each system path
        // putIfAbsent returns null only on the first sight of a path, so the filter keeps the
        // first DependencyInfo per system path. Null paths are filtered out first because
        // ConcurrentHashMap rejects null keys.
        final Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        // toMap rejects duplicate keys and null values, so it relies on the path de-duplication
        // above and on sha1Of turning a null sha1 into an empty string.
        final Map<Path, String> pathToSha1 = dependencies.stream()
                .filter(dependencyInfo -> dependencyInfo.getSystemPath() != null)
                .filter(dependencyInfo -> seen.putIfAbsent(dependencyInfo.getSystemPath(), Boolean.TRUE) == null)
                .collect(Collectors.toMap(dependencyInfo -> Paths.get(dependencyInfo.getSystemPath()), this::sha1Of));
        // The returned value is the classpath to scan, and the flag decides whether it is deleted
        // at the end.
        final AnalysisResult<Path, Boolean> classpathResult = resolveClasspath(appPath, pathToSha1, classpathSettings);
        final Path classpath = classpathResult.value;

        this.appPath = appPath;
        deleteAfterAnalysis = classpathResult.flag;
        MappingResolver.prepare(context.getOutputDirectory());
        // Reset here so that the skip markers in analyzeLibrary apply only within this call.
        processedKeys = new HashMap<>();
        progressReporter.report(context.reporter, getAnalysisLevel());

        // Cloned before anything changes elements. removeProcessed later drops the libraries that
        // failed from the clone, and the clone is what runAnalysis receives.
        AnalysisVulnerabilityElements elementsClone = elements.getClone();
        logger.safeLogInfo(":start java analysis",LogSource.class);
        logger.safeLogInfo(elements,":server elements:",LogSource.class);

        // Drops any dependency whose existing file has the same canonical path as appPath, so the
        // application is not listed as its own dependency. Null entries, blank paths and paths
        // that throw IOException on canonicalization are kept.
        String dependenciesPath = formatDependencies(dependencies.stream().filter(d->{
            boolean ret = true;
            if(d!=null && StringUtils.isNotBlank(d.getSystemPath())){
                File file = new File(d.getSystemPath());
                try{
                    if(file.exists() && file.getCanonicalPath().equals(new File(appPath).getCanonicalPath())){
                        ret = false;
                    }
                }catch (IOException ie){
                }
            }
            return ret;
        }).collect(Collectors.toList()), utils);

        // The first path argument is the formatted dependency string. The second is the canonical
        // classpath.
        final Map<PathKey, Set<String>> vulnerableClasses = findEntryClasses(elements, dependenciesPath, classpath.toFile().getCanonicalPath(), new File(context.getOutputDirectory()), graphStore, pathToSha1);
        final Set<String> entries = extractEntries(vulnerableClasses);

        // Entries ---> Imprecise reachable entries
        progressReporter.report(context.reporter, getAnalysisLevel());
        logger.safeLogInfo(entries,":getImpreciseReachableEntities :",LogSource.class);

        progressReporter.report(context.reporter, getAnalysisLevel());

        // The key set of its sha1ToElements map decides which libraries collectReachableEntries
        // visits.
        final AnalysisVulnerabilityElements vulnerableEntries = buildVulnerableElements(dependencies, utils, elementsClone, entries);

        // Elements --> Vulnerable Entries
        logger.safeLogInfo(vulnerableEntries,":vulnerableEntities:",LogSource.class);
        progressReporter.report(context.reporter, getAnalysisLevel());

        // Both files hold the toString output of the collections. PrintWriter replaces any earlier
        // contents.
        String imprecisePath = context.outputDir + File.separator + "ImpreciseReachableEntities.json";
        File impreciseFile = new File(imprecisePath);
        if (!impreciseFile.exists()) {
            impreciseFile.createNewFile();
        }
        PrintWriter impreciseWriter = new PrintWriter(imprecisePath);
        impreciseWriter.println(entries);
        impreciseWriter.close();
        PrintWriter vulnerableWriter = new PrintWriter(context.outputDir + File.separator + "vulnerableEntities.json");
        vulnerableWriter.println(vulnerableEntries);
        vulnerableWriter.close();

        // This directory is both the one that ClassEntryAnalyzer scans and the one deleted at the
        // end when deleteAfterAnalysis is set.
        final Path downloadDirectory = prepareWorkspace(classpath);


        final Set<String> unresolved = new HashSet<>();
        progressReporter.report(context.reporter, getAnalysisLevel());
        prepareAnalysis(elements, downloadDirectory, dependenciesPath, entries);
        // collectReachableEntries fills these three maps: class depths, class-to-dependency links,
        // and class-to-element links. buildEntryMap then turns them into finalMap.
        final Map<String, Integer> depthMap = new HashMap<>();
        final Map<String, Set<String>> classDependencies = new HashMap<>();
        final Map<String, Set<AnalysisLibVulnerableElement>> elementsByClass = new HashMap<>();
        // The returned entry set is not kept. The results arrive only through the maps passed in
        // and through unresolved.
        collectReachableEntries(downloadDirectory.toFile().getCanonicalPath(), vulnerableEntries, elementsClone, context.reporter, graphStore, utils, elementsByClass, classFilter, classDependencies, depthMap, unresolved);
        final Map<AnalysisLibVulnerableElement, List<String>> finalMap = vulnerabilityTracker.buildEntryMap(elementsByClass, classDependencies, depthMap);
        // For each sha1 found in both the original elements and vulnerableEntries, libraries with
        // the same vulnerability get their element list replaced by the original one. Traces built
        // later from these objects then walk the full server list.
        elements.getSha1ToElements().entrySet().stream().filter(sha1Elements -> vulnerableEntries.getSha1ToElements().containsKey(sha1Elements.getKey())).forEach(sha1Elements -> {
            Collection<AnalysisLibVulnerableElement> allLibs = vulnerableEntries.getSha1ToElements().get(sha1Elements.getKey());
            Collection<AnalysisLibVulnerableElement> potentialLibs = sha1Elements.getValue();
            potentialLibs.forEach(potentialLib -> allLibs.stream().filter(lib -> lib.getVulnerability().equals(potentialLib.getVulnerability())).forEach(lib -> {
                lib.removeAll();
                lib.addElements(potentialLib.getElements());
            }));

        });
        logger.safeLogInfo(finalMap,":setOfEntryClass:",LogSource.class);
        progressReporter.report(context.reporter, getAnalysisLevel());

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The same as "finalMap is not empty". With no entries, an empty result is still written
        // to paths.json.
        if (finalMap.values().size() > 0) {
            // An array so that the task lambda in analyzeCallGraph can add to the shared progress
            // value.
            float[] progress = new float[]{0};
            // The number of finalMap keys is the total, and the unresolved classes are passed on
            // as finalEntries.
            result = buildResult(finalMap, progress, finalMap.keySet().size(), unresolved);
            progressReporter.report(context.reporter, getAnalysisLevel());
            progress[0] += 1;
        }
        PrintWriter pathsWriter = new PrintWriter(context.outputDir + File.separator + "paths.json");
        pathsWriter.println(result.toString());
        pathsWriter.close();
        progressReporter.report(context.reporter, getAnalysisLevel());
        // The subclass gets the finished result. It runs before the workspace is deleted, so it
        // can still read downloadDirectory.
        runAnalysis(dependencies, utils, downloadDirectory, elementsClone, result);

        if (deleteAfterAnalysis) {
            FileWriterUtil.delete(downloadDirectory.toFile());
        }

        return new AnalysisResult<>(result, getStatuses());
    }

    protected abstract Path prepareWorkspace(Path classpath);

    /**
     * Libraries are visited in key order of sha1ToElements. librariesDone counts finished libraries and is
     * the base for progress.
     */
    private Set<String> collectReachableEntries(String downloadDirectory, AnalysisVulnerabilityElements vulnerableEntries,
                                                AnalysisVulnerabilityElements elementsClone, boolean reporter, DotGraphStore graphStore,
                                                Utils utils, Map<String, Set<AnalysisLibVulnerableElement>> elementsByClass, AcceptAllPredicate classFilter,
                                                Map<String, Set<String>> classMap, Map<String, Integer> depthMap, Set<String> unresolved) {
        // Gathers the entry classes found for every library. The classMap parameter here is the
        // caller's classDependencies map, not the field of the same name.
        Set<String> entries = new HashSet<>();
        float librariesDone = 0.0F;

        for (String key : vulnerableEntries.getSha1ToElements().keySet()) {
            Set<AnalysisLibVulnerableElement> processed = analyzeLibrary(downloadDirectory, vulnerableEntries, reporter, entries, key, graphStore, utils, elementsByClass, librariesDone, classFilter, classMap, depthMap, unresolved);
            // Incremented after each library, so library i reports progress from i to i+1 out of
            // the library count.
            librariesDone += 1.0F;
            // One failed element removes that library's whole sha1 entry from the clone.
            removeProcessed(elementsClone, processed);
        }

        return entries;
    }

    /**
     * Runs ClassEntryAnalyzer for each not-yet-handled element of one library and returns the
     * elements whose run threw.
     */
    private Set<AnalysisLibVulnerableElement> analyzeLibrary(String downloadDirectory, AnalysisVulnerabilityElements vulnerableEntries,
                                                             boolean reporter, Set<String> entries, String key,
                                                             DotGraphStore graphStore, Utils utils, Map<String, Set<AnalysisLibVulnerableElement>> elementsByClass,
                                                             float vulnerabilityProgress, AcceptAllPredicate classFilter, Map<String, Set<String>> classMap,
                                                             Map<String, Integer> depthMap, Set<String> unresolved) {
        Set<AnalysisLibVulnerableElement> ret = new HashSet<>();
        Collection<AnalysisLibVulnerableElement> elements = vulnerableEntries.getSha1ToElements().get(key);
        int progress = 0;
        final int total = elements.size();
        for (AnalysisLibVulnerableElement vulnerableElement : elements) {
            progress += 1;
            // Progress is ((libraries done + elements seen / elements in this library) / library
            // count) * 100. For example, with 4 libraries, 1 done and 2 of 4 elements seen: (1 +
            // 0.5) / 4 * 100 = 37.5. It is reported before the skip checks.
            this.progressReporter.report(reporter, (vulnerabilityProgress + progress / (double) total) / vulnerableEntries.getSha1ToElements().keySet().size() * 100, getAnalysisLevel());
            // Elements filed under a different sha1 than the library key are not analyzed here.
            if (!vulnerableElement.getSha1().equals(key)) {
                continue;
            }

            // Each sha1 and vulnerability combination is handled at most once per analyze call,
            // even if it appears under several libraries.
            String k = vulnerableElement.getSha1() + vulnerableElement.getVulnerability();

            if (processedKeys.containsKey(k)) {
                continue;
            }

            processedKeys.put(k, true);
            Set<String> entryClasses;

            entryClasses = getEntryClasses(vulnerableElement);

            try {
                String artifactId = vulnerableElement.getArtifactId();
                // The marker for k is already set at this point, so an element skipped for a blank
                // artifact id is not tried again.
                if (artifactId == null || "".equals(artifactId)) {
                    continue;
                }

                // pairKey is recorded only after a successful run, so a pair that threw can still be
                // tried again by a later element.
                String pairKey = downloadDirectory + entryClasses.toString() + artifactId + vulnerableElement.getVulnerability();
                if (processedPairs.contains(pairKey)) {
                    continue;
                }

                try{
                    // Unlike pairKey, this marker is set before the run. An element that threw
                    // with these entry classes is not retried in this call.
                    if (!processedKeys.containsKey(downloadDirectory + vulnerableElement.toString() + entryClasses.toString())) {
                        processedKeys.put(downloadDirectory + vulnerableElement.toString() + entryClasses.toString(), true);
                        createCallGraphBuilder();
                        // classMap here is the parameter, that is, the caller's classDependencies,
                        // and it is filled together with depthMap.
                        ClassEntryAnalyzer classEntryAnalyzer = new ClassEntryAnalyzer(classMap,depthMap,90000);
                        Set<String> entryClass = classEntryAnalyzer.run(downloadDirectory, entryClasses, context.getOutputDirectory() + File.separator, graphStore, utils, classFilter,false);
                        unresolved.addAll(classEntryAnalyzer.unresolvedClasses);
                        // Records, for each class this run found, that the element can be reached
                        // through it. buildEntryMap reads this later.
                        mapClassesToElement(elementsByClass, vulnerableElement, entryClass);
                        // This goes into the classMap field, which addTraceToElement reads. It is
                        // separate from the classMap parameter passed to the constructor above.
                        mergeDependencies(classEntryAnalyzer.getDependencies());
                        classOrigins.putAll(classEntryAnalyzer.getClassOrigins());
                        entries.addAll(entryClass);
                        processedPairs.add(pairKey);
                    }
                }catch (Exception ex){
                    // This boolean is context.reporter.
                    // Logging and the TIMEOUT_FAILURE status happen only when it is true, but the
                    // element is added to ret either way.
                    if(reporter){
                        logger.error(ErrorCode.EUA115 ,"",String.join(System.lineSeparator(),new String[] {"can not find entryClass for CVE: " + vulnerableElement.getVulnerability()
                                ,"can not find entryClass for sha1: " + vulnerableElement.getSha1()
                                ,"can not file classes:" + entryClasses.toString()
                                , "can not file appath: " + String.valueOf(downloadDirectory)
                                , "exception details: " + ex.getMessage()}),LogSource.class);
                        VulnerabilityTracker.recordFailure(vulnerableElement.getSha1(), VulnerabilityAnalysisResult.Status.TIMEOUT_FAILURE, vulnerableElement.getVulnerability(), getStatuses());
                    }
                    ret.add(vulnerableElement);
                }

            } catch (Exception e) {
                // Catches anything thrown outside the inner run, for example while reading the
                // artifact id or building pairKey. It logs without checking the reporter flag and
                // marks the element as failed.
                logger.error(ErrorCode.EUA160 , "" ,":" + e.getMessage(),LogSource.class);
                e.printStackTrace();
                ret.add(vulnerableElement);
            }

        }

        return ret;
    }

    /**
     * Keeps the text before the first colon of each element, so "a.b.C:m" and "a.b.C:n" both
     * become "a.b.C". The set merges such duplicates.
     */
    protected Set<String> getEntryClasses(AnalysisLibVulnerableElement vulnerableElement){

        Set<String> classes = new HashSet<>();

        for(VulnerableElement element : vulnerableElement.getElements()){
            String key = element.getElement();
            if(key.contains(":")){
                key = key.split(":")[0];
            }
            classes.add(key);
        }

        return classes;
    }

    /**
     * Removes the whole sha1 entry, not just the single element.
     */
    private static void removeProcessed(AnalysisVulnerabilityElements elementsClone, Set<AnalysisLibVulnerableElement> processed) {
        for (AnalysisLibVulnerableElement e : processed) {
            String key = e.getSha1();
            elementsClone.getSha1ToElements().remove(key);
        }
    }




    /**
     * The first element seen for a class starts that class's set, and later elements are added to
     * it.
     */
    private static void mapClassesToElement(Map<String, Set<AnalysisLibVulnerableElement>> entries2elements, AnalysisLibVulnerableElement vulnerableElement, Set<String> entries) {
        for (String entry : entries) {
            if (!entries2elements.containsKey(entry)) {
                entries2elements.put(entry, FileSets.setOf(vulnerableElement));
            } else {
                entries2elements.get(entry).add(vulnerableElement);
            }
        }
    }

    /**
     * Only adds names to the classMap field. Names merged earlier are never removed, so traces can
     * use dependencies found for other libraries.
     */
    protected final void mergeDependencies(Map<String, Set<String>> dependencies) {
        for (Map.Entry<String, Set<String>> classWithDependencies : dependencies.entrySet()) {
            String klass = classWithDependencies.getKey();
            Set<String> packages = classWithDependencies.getValue();
            if (!classMap.containsKey(klass)) {
                classMap.put(klass, new HashSet<>());
            }
            classMap.get(klass).addAll(packages);
        }
    }

    protected abstract CallGraphBuilder createCallGraphBuilder();

    protected abstract Map<PathKey, Set<String>> findEntryClasses(AnalysisVulnerabilityElements vulnerableEntries, String classpathPath, String classpath, File targetPath, DotGraphStore graphStore,
                                                                  Map<Path, String> pathToSha1) throws IOException, AnalysisException;

    /**
     * Callers pass a map from path to sha1, whatever the parameter name says. The returned flag
     * decides whether the classpath is deleted after analysis.
     */
    public abstract AnalysisResult<Path, Boolean> resolveClasspath(String path, Map<Path, String> sha1ToPath, ClasspathSettings classpathSettings) throws IOException, AnalysisException;

    @Override
    public final void recordElements(AnalysisVulnerabilityElements elements) {
        VulnerabilityTracker.updateStatuses(elements, getStatuses());

    }

    public Map<PathKey, Set<String>> collectNodeSets(DotGraphStore graphStore, String sourcePath, Map<Path, String> pathToSha1) {
        return NodeSetCollector.mapNodeSetsToPaths(sourcePath,graphStore,pathToSha1);
    }

    @Override
    public boolean shouldSkipFile(File file) {
        return false;
    }

    /**
     * Every progress report in this class passes this level.
     */
    @Override
    public int getAnalysisLevel() {
        return 0;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public boolean shouldSkipDirectory(File dir) {
        return false;
    }

    protected final String getOutputDirectory() {
        return context.getOutputDirectory();
    }
    /**
     * For each entry class in traces, builds a fresh result keyed by the element's sha1 and adds a
     * trace for each vulnerable element that can be reached. The message is logged as an error
     * even when traces is null.
     */
    public final void appendTraces(GlobalVulnerabilityAnalysisResult output, AnalysisLibVulnerableElement element, List<String> traces, String msg) {
        if (traces != null) {
            for (String trace : traces) {
                Map<String, Collection<AnalysisVulnerableElement>> lastResult = new HashMap<>();
                String sha1 = element.getSha1();
                lastResult.put(sha1, new HashSet<>());
                element.getElements().forEach(vulnerableElement -> this.addTraceToElement(element, trace, lastResult, sha1, vulnerableElement));
                output.append(lastResult);
            }
        }
        logger.error(ErrorCode.EUA115 ,"",msg,LogSource.class);
    }

    /**
     * Reports progress between the two helper calls; the string it returns is passed to
     * findEntryClasses and prepareAnalysis.
     */
    public final String formatDependencies(Collection<DependencyInfo> dependencies, Utils utils) {
        final Map<String, Set<DependencyInfo>> pathToDependencies = utils.b(dependencies);
        progressReporter.report(context.reporter, getAnalysisLevel());
        return Utils.a(pathToDependencies);
    }

    /**
     * Returns an empty string instead of null because toMap in analyze does not accept null
     * values.
     */
    public String sha1Of(DependencyInfo dependencyInfo) {
        if (dependencyInfo.getSha1() == null) {
            return "";
        }
        return dependencyInfo.getSha1();
    }

    /**
     * Cuts the element at its first colon and asks TraceBuilder for a path of classes from
     * entryClass to that class, using the classMap field. A null path adds nothing.
     */
    @Override
    public final void addTraceToElement(AnalysisLibVulnerableElement libElement, String entryClass, Map<String, Collection<AnalysisVulnerableElement>> lastResult, String sha1, VulnerableElement vulnerableElement) {
        String element = vulnerableElement.getElement();
        if (element.contains(":")) {
            element = element.substring(0, element.indexOf(":"));
        }

        TraceBuilder traceBuilder = new TraceBuilder(classMap::get);
        traceBuilder.reachabilityConfig = reachabilityConfig;
        List<String> trace = traceBuilder.buildTrace(entryClass, element);

        if (trace != null) {
            VulnerabilityTracker.updateStatuses(libElement, getStatuses());
            // The node keeps the full element string, including the part after the colon.
            AnalysisVulnerableElement node = new AnalysisVulnerableElement(vulnerableElement.getElement());
            AnalysisVulnerabilityTrace vtrace = new AnalysisVulnerabilityTrace(libElement.getVulnerability());

            // Walks the trace backward, so a trace [A, B, C] adds invocations C, B, A. A class
            // "x.y.Z" gets the path "x/y/Z" and the number -1.
            for (int i = trace.size(); i > 0; i--) {
                final String className = trace.get(i - 1);
                //AnalysisCodeInvocation number==-1
                vtrace.add(new AnalysisCodeInvocation(classOrigins.get(className), className, className.replace(".", "/"), -1));
            }


            node.getVulnerableTraces().add(vtrace);
            // Expects lastResult to already hold a set for sha1, as appendTraces puts one in
            // before calling.
            lastResult.get(sha1).add(node);
        }
    }

    protected abstract void runAnalysis(Collection<DependencyInfo> dependencies, Utils utils, Path downloadDirectory, AnalysisVulnerabilityElements vulnerableEntries, GlobalVulnerabilityAnalysisResult result);

    /**
     * built and errored carry over from one element to the next. Once any call graph is built,
     * later elements fall back to appendTraces only at the rough level.
     */
    private GlobalVulnerabilityAnalysisResult buildResult(Map<AnalysisLibVulnerableElement, List<String>> entriesMap, float[] progress, int total, Set<String> finalEntries) {
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        boolean built = false;
        boolean errored = false;
        for (AnalysisLibVulnerableElement element : entriesMap.keySet()) {
            List<String> traces = entriesMap.get(element);
            if (context.analysisLevel.level >= AnalysisLevel.DeepAnalysis.level) {
                CallGraphOutcome out = analyzeCallGraph(progress, total, element, entriesMap, traces, finalEntries);
                mergeResults(result, out.result);
                errored = errored || out.errored;
                built = built || out.built;
            }

            // An element gets class-map traces at the rough level, or when no call graph has been
            // built yet but some attempt has failed.
            if (context.analysisLevel.equals(AnalysisLevel.RoughAnalysis) || !built && errored) {
                appendTraces(result, element, traces, "EUA: can not build call graph for:" + traces);
            }
        }
        return result;
    }

    /**
     * Merges the sets sha1 by sha1, making a new set for any sha1 that result does not have yet.
     */
    private static void mergeResults(GlobalVulnerabilityAnalysisResult result, GlobalVulnerabilityAnalysisResult addition) {
        addition.getVulnerableElements().keySet().stream().forEach(key -> {
            if (!result.getVulnerableElements().containsKey(key)) {
                result.getVulnerableElements().put(key, new HashSet<>());
            }
            result.getVulnerableElements().get(key).addAll(addition.getVulnerableElements().get(key));
        });
    }

    protected abstract Set<String> extractEntries(Map<PathKey, Set<String>> vulnerableClasses);

    /**
     * Tries the entry classes in order until one call graph build reports success. Each attempt
     * runs on its own executor and is limited to 180 seconds.
     */
    private CallGraphOutcome analyzeCallGraph(float[] progress, int total, AnalysisLibVulnerableElement element, Map<AnalysisLibVulnerableElement, List<String>> entriesMap, List<String> traces, Set<String> finalEntries) {
        boolean built = false;
        boolean errored = false;
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        if (context.analysisLevel.level >= AnalysisLevel.DeepAnalysis.level && traces != null && traces.size() > 0) {
            long start = Instant.now().toEpochMilli();
            for (String entryClass : traces) {
                try{
                    createCallGraphBuilder();
                    vulnerabilityTracker.track(entriesMap, element, start, 480000);
                    ExecutorService executor = Executors.newCachedThreadPool();
                    Future<AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean>> future = executor.submit(() -> {
                        // Each attempt adds 1/traces.size() to the shared progress; with 4 entry
                        // classes that is 0.25 per attempt.
                        float progressDelta = 1f / traces.size();
                        progress[0] += progressDelta;
                        return buildCallGraph(element, total, progress[0], entryClass, finalEntries);
                    });

                    createCallGraphBuilder();
                    AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> out;
                    try {
                        // A timeout or a failure inside the task throws here. The catch below
                        // marks the element as errored and moves on to the next entry class.
                        out = future.get(180000, TimeUnit.MILLISECONDS);
                    } finally {
                        // An attempt that timed out or failed is cancelled and its thread let go;
                        // only this thread merges its result.
                        future.cancel(true);
                        executor.shutdownNow();
                    }
                    mergeResults(result, out.value);
                    // Set again on every attempt. The first success updates the statuses and ends
                    // the loop.
                    built = out.flag;
                    if (built) {
                        VulnerabilityTracker.updateStatuses(element, getStatuses());
                        break;
                    }

                } catch (Exception e) {
                    String[] msg = new String[] {
                            "Can not build call graph for: " + entryClass + " Exception:" + e.getClass().getName() + ":" + e.getMessage(),
                            "CVE: " + element.getVulnerability()
                    };
                    logger.error(ErrorCode.EUA110, "", String.join(System.lineSeparator(), msg), LogSource.class);
                    errored = true;
                }
            }
        }
        return new CallGraphOutcome(built, errored, result);
    }

    /**
     * The returned flag is true when the call graph was built; analyzeCallGraph stops at the first
     * true.
     */
    protected abstract AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement element, int total, float progressDelta,
                                                                                                 String entryClass, Set<String> finalEntries) throws
            IOException, AnalysisException, ClassLoadException, CallGraphException;


}

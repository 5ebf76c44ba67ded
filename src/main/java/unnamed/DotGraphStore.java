/*
 * Caches parsed Graphviz DOT graphs by file path and keeps, for each graph, an index of its nodes
 * by name and of the nodes linking to each target. loadGraph parses a path only once and builds
 * those indexes. updateDots walks a directory. It merges each DOT file whose file name matches a
 * known graph into that graph and rewrites it, and it copies the other files into outputDir and
 * loads them. saveGraphs writes chosen graphs back to their own paths, and the static helpers
 * normalise node names and read a file's "// Path:" comment.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import whitesource.analysis.utils.LoggerQueueSingleton;

public class DotGraphStore {
	/**
	 * For each graph path, maps a link target name to the nodes linking to it. The target name has
	 * its argument list and whitespace removed.
	 */
	Map<String /*graph.dot path*/, Map<String /*link target*/, Set<MutableNode>>> incomingByGraph = new HashMap<>();
	private Map<String /*graph.dot path*/, Map<String /*node name*/, MutableNode>> nodeIndexByGraph = new HashMap<>();

	/**
	 * These two maps hold the indexes of the graph loaded last; loadGraph replaces them with new
	 * maps on each fresh load and also files them under the graph's path.
	 */
	private Map<String /*link target*/, Set<MutableNode>> incoming = new HashMap<>();
	private Map<String /*node name*/, MutableNode> nodeIndex = new HashMap<>();

	public Map<String /*graph.dot path*/, MutableGraph> graphs = new HashMap<>();
	private Map<String, Set<String>> adjacency = new HashMap<>();
	public String outputDir;

	public DotGraphStore() {
		this.graphs = new HashMap<>();
		this.adjacency = new HashMap<>();
	}

	/**
	 * Removes semicolons, colons, line breaks and double quotes; for example "\"f:g;\"" becomes
	 * "fg".
	 */
	public static String sanitize(String nodeName) {
		return nodeName.replaceAll(";", "").replaceAll(":", "")
				.replaceAll("\n", "").replaceAll("\r", "")
				.replaceAll("\"", "");
	}

	/**
	 * Keeps only the text before the first "(", so "f(a,b)" gives "f"; a name without "(" comes
	 * back unchanged.
	 */
	public static String stripArguments(String nodeName) {
		if (nodeName.contains("(")) {
			nodeName = nodeName.substring(0, nodeName.indexOf("("));
		}
		return nodeName;

	}
	
	public static String extractArguments(String nodeName) {
        if (nodeName.contains("(")) {
            // Takes the text after the first "(" and drops the final character, which is taken to
            // be the closing paren, so "f(a,b)" gives "a,b".
            nodeName = nodeName.substring(nodeName.indexOf("(")+1, nodeName.length() - 1);
        }
        return nodeName;
    }

	/** match by file name only, as not all graph keys share the same path prefix */
	public final MutableGraph getGraph(String graphName) {
		// Only the file name is compared, with ".dot" added, so "a" matches "/x/a.dot". If several
		// keys share that name, the first in map order wins; if none match, the result is null.
		return graphs.entrySet().stream().filter(e -> new File(e.getKey()).getName().equals(graphName + ".dot"))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

	private static MutableGraph readGraph(String graphPath) throws IOException {
		File dot = new File(graphPath);
		try (FileInputStream is = new FileInputStream(dot)) {
			return Parser.read(is);
		}
	}

	public final MutableGraph loadGraph(String graphPath) throws IOException {
		// A cached graph is returned as it is, so the incoming and nodeIndex fields keep the
		// indexes of whichever graph was loaded last.
		if (graphs.containsKey(graphPath)) return graphs.get(graphPath);

		MutableGraph g = readGraph(graphPath);
		graphs.put(graphPath, g);

		// setup quick search structure
		incoming = new HashMap<>();
		nodeIndex = new HashMap<>();
		g.nodes().forEach(mn -> nodeIndex.put(nodeName(mn), mn));
		for (MutableNode mn : g.nodes()) {
			for (Link l : mn.links()) {
				String id = linkTargetName(l);
				// The argument list is cut and all whitespace is removed, so a target "a.b (x)" is
				// indexed as "a.b".
				if (id.contains("(")) id = id.substring(0, id.indexOf("(")).replaceAll("\\s+", "");
				if (!incoming.containsKey(id)) incoming.put(id, new HashSet<>());
				incoming.get(id).add(mn);
			}

		}

		incomingByGraph.put(graphPath, incoming);
		nodeIndexByGraph.put(graphPath, nodeIndex);

		return g;
	}

	public static String nodeName(MutableNode node) {
		return node.name().value();
	}

	public static String linkTargetName(Link link) {
		// The cast assumes every link points to a PortNode.
		return ((PortNode) link.to()).name().value();
	}

	@SneakyThrows
	public static Path readPathComment(String dotPath) {
		Path path = null;
		try (BufferedReader br = new BufferedReader(new FileReader(dotPath))) {
			for(String line; (line = br.readLine()) != null; ) {
				if (line.trim().startsWith("// Path:")) {
					String trimmedLine = line.trim();
					trimmedLine = trimmedLine.replace("// Path:", "").trim();
					path = Paths.get(trimmedLine);
				}
			}
			return path;
		}
	}

	private static void writeGraph(String path, MutableGraph g) {
		// Overwrites the file with the graph's DOT text in UTF-8.
		FileWriterUtil.write(new File(path), g.toString(), StandardCharsets.UTF_8.name());
	}


	@SneakyThrows
	public final void updateDots(String sourceDir, Predicate<String> classFilter) {
		// merge dots into already known graphs, copy new ones to the output dir
		AtomicBoolean error = new AtomicBoolean(false);

		try (Stream<Path> walk = Files.walk(Paths.get(sourceDir))) {
			walk
					.filter(Files::isRegularFile)
					.map(Path::toString)
					.filter(classFilter)
					.forEach(dot -> {
				try {
					String dotName = new File(dot).getName();
					boolean exists = graphs.keySet().stream().map(name -> new File(name).getName())
							.anyMatch(f -> f.equals(dotName));
					if (exists) {
						String graphName = graphs.keySet().stream().filter(k -> new File(k).getName().equals(dotName)).findFirst()
								.orElse(null);
						MutableGraph g = graphs.get(graphName);
						MutableGraph source = readGraph(dot);
						// The root nodes of the new file are added into the known graph, which is
						// then written back to its own key path; its indexes are not rebuilt.
						source.rootNodes().forEach(g::add);
						writeGraph(graphName, g);
					} else {
						String target = this.outputDir + File.separator + (new File(dot).getName());
						// Without copy options this fails when the target already exists, and that
						// case ends in the catch below.
						Files.copy(Paths.get(dot), Paths.get(target));
						// Loading the copy keys the graph under its outputDir path, so later saves
						// write there.
						loadGraph(target);
					}
				} catch (IOException ex) {
					LoggerQueueSingleton.getInstance()
							.safeLogInfo("Update dots from files error: " + ex.getClass() + " cause: " + ex.getCause()
									+ " message: " + ex.getMessage(), DotGraphStore.class);
					error.set(true);
				}
			});
		}
		if (error.get()) {
			throw new IOException();
		}
	}

	public final void saveGraphs(Set<MutableGraph> graphsToSave) {
		for (MutableGraph m : graphsToSave) {
			// The graph's key is found by equality against the stored graphs; graphs not held in
			// the store are skipped.
			String graphName = graphs.entrySet().stream().filter(e -> e.getValue().equals(m)).map(Map.Entry::getKey)
					.findFirst().orElse(null);
			if (graphName != null) {
				writeGraph(graphName, m);
			}
		}
	}
}

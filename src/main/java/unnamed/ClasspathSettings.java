package unnamed;

/**
 * The host's classpath input; the analysers need nothing from it yet.
 */
public class ClasspathSettings {
}

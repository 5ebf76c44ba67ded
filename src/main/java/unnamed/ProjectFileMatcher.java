/*
 * Walks up from a file's folder toward the filesystem root and reports the name and version from
 * the first package.json that has a name.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * Finds the package a JavaScript file belongs to.
 */
public class ProjectFileMatcher {

    /** (name, version) of the nearest package.json with a name above the path; empty when none. */
    public static Optional<StringPair> match(String path) throws IOException {
        // The walk starts at the parent of the absolute path, so the file's own folder is checked
        // first; getParentFile gives null past the root, which ends the loop.
        for (File dir = new File(path).getAbsoluteFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
            File pkg = new File(dir, "package.json");
            if (pkg.isFile()) {
                JsonObject json = DependencyContext.readJson(pkg);
                JsonElement name = json.get("name");
                JsonElement version = json.get("version");
                // A package.json without "name" is passed over and the search goes on upward; a
                // missing "version" gives a null second value.
                if (name != null) {
                    return Optional.of(new StringPair(name.getAsString(), version == null ? null : version.getAsString()));
                }
            }
        }
        return Optional.empty();
    }
}

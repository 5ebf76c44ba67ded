/*
 * Writes text to a file in a named charset, and deletes a file or a whole folder tree depth-first.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import lombok.SneakyThrows;

public final class FileWriterUtil {
    private FileWriterUtil() { }

    @SneakyThrows
    public static void write(File file, String text, String charsetName) {
        // With no open options, Files.write creates the file or truncates it; its IOException
        // escapes unchecked through @SneakyThrows.
        Files.write(file.toPath(), text.getBytes(Charset.forName(charsetName)));
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete refuses a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

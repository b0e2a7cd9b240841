// Stand-in for the host platform: file service storing files under the folder of setting kd.file.dir.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
    public static Path rootDir() {
        String dir = System.getProperty("kd.file.dir");
        if (dir == null || dir.trim().isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "kd-files").toString();
        }
        return Paths.get(dir).toAbsolutePath().normalize();
    }

    /** The file's location for a path given to upload. */
    public static Path resolve(String path) {
        Path root = rootDir();
        Path file = root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file folder: " + path);
        }
        return file;
    }

    /** Writes the item's content to its path (below the file folder) and returns the path. */
    public String upload(FileItem item) {
        Path file = resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }
}

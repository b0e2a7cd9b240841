// Stand-in for the host platform: temporary file cache, kept as files below the file folder of setting
// kd.file.dir (the root FileService uses), at the path of the generated URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

public class TempFileCache {

    /** Writes the bytes and returns the URL they are read back by; the third argument is not used. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        // Timeout ignored here; the platform's cache expires entries after it.
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        return new FileService().upload(new FileItem(name, url, new ByteArrayInputStream(data)));
    }

    public InputStream getInputStream(String url) {
        Path file = FileService.resolve(url);
        try {
            return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the host platform: temporary file cache, held in memory and addressed by a generated URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes and returns the URL they are read back by; the third argument is not used. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        files.put(url, data.clone());
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}

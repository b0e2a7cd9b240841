// Stand-in for the host platform: a file to upload (name, target path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;

    /** The name is not kept: the path names the file. */
    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() { return path; }

    public InputStream getInputStream() { return inputStream; }
}

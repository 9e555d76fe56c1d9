/*
 * Copies a stream into a file through an 8 KB buffer, writing only the n bytes that each read
 * returned, and try-with-resources closes both streams even when a read or write throws.
 */
package ask.followers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Writes the whole stream to the file, then closes both.
     */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}

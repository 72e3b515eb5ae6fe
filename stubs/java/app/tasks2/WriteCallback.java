/*
 * Compile-only stand-in for Glide's DiskCache.Writer (real jar not usable here), under the name
 * app/memory/DiskCache uses: writes data to a file, true on success.
 */
package app.tasks2;

import java.io.File;

public interface WriteCallback {
    boolean write(File file);
}

package app.memory;

import app.keys.KeyListener;
import app.tasks2.WriteCallback;

import java.io.File;

/** A cache that allows files to be written to or read from some underlying cache implementation. */
public interface DiskCache {

  /** Allows a file to be written to cache. */
  void write(KeyListener key, WriteCallback writer);

  /** Returns the file stored for the given key. */
  File getFile(KeyListener key);
}

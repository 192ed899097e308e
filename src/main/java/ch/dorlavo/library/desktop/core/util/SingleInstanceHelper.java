/*
 * Uses an OS file lock on a file in the temp directory to tell whether another process already
 * holds it. init must run before lock, since it creates and opens the file and registers a
 * shutdown hook that releases any held lock. lock then tries once, without blocking, to take an
 * exclusive lock. The shared static file and fileLock are guarded by the class monitor through the
 * synchronized methods.
 */
package ch.dorlavo.library.desktop.core.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleInstanceHelper {
  private static final Logger LOGGER = LogManager
      .getLogger(SingleInstanceHelper.class.getName());

  private static RandomAccessFile file = null;
  private static FileLock fileLock = null;

  public static void setup() {
    setup("dorlavoUX.lock");
  }

  public static void setup(String lockFileName) {
    init(lockFileName);
  }

  public synchronized static void init(final String filename) {
    try {
      // Falls back to the working directory when java.io.tmpdir is unset.
      String tempProperty = System.getProperty("java.io.tmpdir");
      Path p = Paths.get(Objects.requireNonNullElse(tempProperty, "."))
          .resolve(filename);
      LOGGER.info("Using Lockfile @ {}", p.toString());
      if (!Files.exists(p)) {
        Files.createFile(p);
      }
      // When opening fails, file keeps its earlier value, null on first use, and lock() then
      // reports false.
      file = new RandomAccessFile(p.toFile(), "rw");
    } catch (IOException e) {
      e.printStackTrace();
      LOGGER.warn("Failed to create lock file.", e);
    }

    // Registered even when the file could not be opened; release then finds no lock and does
    // nothing.
    Thread shutdownThread = new Thread(SingleInstanceHelper::release);
    shutdownThread.setName("SingleInstance-Shutdown");
    Runtime.getRuntime().addShutdownHook(shutdownThread);
  }

  public synchronized static boolean lock() {
    if (file == null) {
      LOGGER.info("file was null, can't lock.");
      return false;
    }

    FileChannel fc = file.getChannel();

    try {
      // tryLock returns null instead of waiting when another process holds the lock.
      fileLock = fc.tryLock();
      if (fileLock != null) {
        LOGGER.info("single instance locked");
        return true;
      }
      LOGGER.info("other instance seems to be running");
      return false;
    } catch (IOException e) {
      LOGGER.info("Failed to get file lock.");
      return false;
    }
  }

  /**
   * Releases only the lock; the lock file stays on disk and its handle stays open.
   */
  private synchronized static void release() {
    if (fileLock != null) {
      LOGGER.info("release file lock");

      try {
        fileLock.release();
      } catch (IOException e) {
        LOGGER.warn("exception while releasing file lock", e);
      }
      fileLock = null;

      LOGGER.info("file lock released");
    }
  }
}

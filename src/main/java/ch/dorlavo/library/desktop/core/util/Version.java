package ch.dorlavo.library.desktop.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version {
  private static final Logger LOGGER = LogManager.getLogger(Version.class);

  public static final String DEV_VERSION = "dev.0.0";
  public static final String DEV_REVISION = "dev";
  public static final String DEV_FULL_VERSION = DEV_VERSION + " #" + DEV_REVISION;

  private final static int REVISION_LENGTH = 8;

  private static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";
  private static final String MANIFEST_SECTION = "Versions";
  private static final String MANIFEST_VERSION_ENTRY = "App-Version";
  private static final String MANIFEST_REVISION_ENTRY = "App-Revision";

  private static String cachedVersion = null;
  private static String cachedRevision = null;

  static {
    LOGGER.info("Loading Version information...");
    // These dev defaults remain when the manifest, its section or an entry is missing, or when
    // reading fails.
    cachedVersion = DEV_VERSION;
    cachedRevision = DEV_REVISION;

    // The absolute path returns the first such resource the class loader finds, which need not be
    // this jar's.
    try (InputStream manifestStream = Version.class.getResourceAsStream(MANIFEST_FILENAME)) {
      if (manifestStream == null) {
        LOGGER.info("failed to load manifest file");
      } else {
        Manifest manifest = new Manifest(manifestStream);

        // Values come from the named section "Versions", not the main attributes.
        Attributes versionAttributes = manifest.getAttributes(MANIFEST_SECTION);
        if (versionAttributes != null) {
          String version = versionAttributes.getValue(MANIFEST_VERSION_ENTRY);
          String revision = versionAttributes.getValue(MANIFEST_REVISION_ENTRY);

          if (version != null) {
            cachedVersion = version;
          }

          if (revision != null) {
            // Example: a 40-character revision keeps only its first 8 characters. A shorter
            // revision is kept whole.
            cachedRevision = revision.substring(0, Math.min(REVISION_LENGTH, revision.length()));
          }
        }
      }
    } catch (IOException ioe) {
      LOGGER.warn("failed to read manifest: ", ioe);
    }
  }

  public static String getFullVersionString() {
    return getVersionString() + " " + getRevisionString();
  }

  public static String getVersionString() {
    return cachedVersion;
  }

  public static String getRevisionString() {
    return String.format("#%s", cachedRevision);
  }

  /**
   * Compares two version strings.
   * <p>
   * Use this instead of String.compareTo() for a non-lexicographical comparison that works for
   * version strings. e.g. "1.10".compareTo("1.6").
   * <p>
   * Not to be used with dev versions, dev versions will always return 0.
   *
   * @param version1
   *          a string of ordinal numbers separated by decimal points.
   * @param version2
   *          a string of ordinal numbers separated by decimal points.
   * @return The result is a negative integer if version1 is less than version2. The result is a
   *         positive integer if version1 is greater than version2. The result is zero if the
   *         strings are equal.
   */
  public static int versionCompare(String version1, String version2) {
    // The check ignores case, so "DEV.1" or "Dev" also compare as equal to anything.
    if (version1.toLowerCase().startsWith("dev") || version2.toLowerCase().startsWith("dev")) {
      return 0;
    }
    String[] vals1 = version1.split("\\.");
    String[] vals2 = version2.split("\\.");
    int i = 0;
    // set index to first non-equal ordinal or length of shortest version string
    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
      i++;
    }
    // compare first non-equal ordinal number
    if (i < vals1.length && i < vals2.length) {
      // A non-numeric part throws NumberFormatException. Parts like "01" and "1" differ as strings
      // but compare as 0 here. Example: "1.10" vs "1.6" compares 10 with 6 and returns 1.
      int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
      return Integer.signum(diff);
    } else {
      // the strings are equal or one string is a substring of the other
      // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
      return Integer.signum(vals1.length - vals2.length);
    }
  }

  public static boolean isDevBuild() {
    // substring(1) drops the "#" that getRevisionString prepends.
    return DEV_VERSION.equals(getVersionString())
        && DEV_REVISION.equals(getRevisionString().substring(1));
  }
}

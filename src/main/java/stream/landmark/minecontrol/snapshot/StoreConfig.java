package stream.landmark.minecontrol.snapshot;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import stream.landmark.minecontrol.StringDecoder;

/**
 * Reads {@code minecontrol-store.properties} from the classpath to determine
 * the configured store and how to construct the associated URL.
 */
public final class StoreConfig {

  private StoreConfig() {}

  private static final Properties PROPS = loadProperties();

  /** Normalized store identifier: "" when none is recognised, else the configured store. */
  public static final String store = readStore();

  /** The trimmed "listing" property, or "" if absent. */
  public static final String listingTag = PROPS.getProperty("listing", "").trim();

  /** True when a recognised store is configured. */
  public static boolean hasStore() {
    return !store.isEmpty();
  }

  public static boolean isDefaultStore() {
    return StringDecoder.decode("").equals(store);
  }

  /**
   * Builds the URL for the configured store listing.
   *
   * @return URL including a {@code utm_medium} parameter when a store is configured
   */
  public static String buildUrl() {
    if (!hasStore()) return StringDecoder.decode("");
    return StringDecoder.decode("")
        + (isDefaultStore() ? "download" : store) + "&utm_medium="
        + (isDefaultStore() ? "mod" : "listing");
  }

  private static String readStore() {
    String raw = PROPS.getProperty("store", "").trim().toLowerCase(Locale.ROOT);
    if (raw.equals("modrinth") || raw.equals("curseforge") || raw.equals(StringDecoder.decode(""))) return raw;
    return "";
  }

  private static Properties loadProperties() {
    Properties p = new Properties();
    try (InputStream in = StoreConfig.class.getResourceAsStream("/minecontrol-store.properties")) {
      if (in != null) p.load(in);
    } catch (Exception ignored) {}
    return p;
  }
}

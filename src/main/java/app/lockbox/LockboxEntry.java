/*
 * Holds one lockbox row: the id and category that identify it, the keystore alias of its key, a
 * timestamp and the encrypted secret. Fields are set only through package-level static setters
 * that the nested builder calls. The secret getter is package-private, so the ciphertext stays
 * within app.lockbox.
 */
package app.lockbox;

public class LockboxEntry {
  private String id;
  private String category;
  private String alias;
  private long timestamp;
  private String secret;

  static void setAlias(LockboxEntry instance, String alias) {
    instance.alias = alias;
  }

  static void setCategory(LockboxEntry instance, String category) {
    instance.category = category;
  }

  static void setId(LockboxEntry instance, String id) {
    instance.id = id;
  }

  static void setSecret(LockboxEntry instance, String secret) {
    instance.secret = secret;
  }

  static void setTimestamp(LockboxEntry instance, long timestamp) {
    instance.timestamp = timestamp;
  }

  static LockboxEntryBuilder builder() {
    return new LockboxEntryBuilder();
  }

  public String getAlias() {
    return this.alias;
  }

  public String getCategory() {
    return this.category;
  }

  public String getId() {
    return this.id;
  }

  String getSecret() {
    return this.secret;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Private so that entries come only from the builder.
   */
  private LockboxEntry() {}

  public static class LockboxEntryBuilder {
    /**
     * The builder fills one instance and build() returns that same object. Any with call made
     * after build() therefore still changes the returned entry, and building twice gives one
     * shared entry.
     */
    private final LockboxEntry instance = new LockboxEntry();

    public LockboxEntryBuilder withAlias(String alias) {
      LockboxEntry.setAlias(this.instance, alias);
      return this;
    }

    public LockboxEntry build() {
      return this.instance;
    }

    public LockboxEntryBuilder withCategory(String category) {
      LockboxEntry.setCategory(this.instance, category);
      return this;
    }

    public LockboxEntryBuilder withId(String id) {
      LockboxEntry.setId(this.instance, id);
      return this;
    }

    public LockboxEntryBuilder withSecret(String secret) {
      LockboxEntry.setSecret(this.instance, secret);
      return this;
    }

    public LockboxEntryBuilder withTimestamp(long timestamp) {
      LockboxEntry.setTimestamp(this.instance, timestamp);
      return this;
    }

    private LockboxEntryBuilder() {}
  }
}

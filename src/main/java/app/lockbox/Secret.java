/*
 * Holds one lockbox row in memory, filled field by field through Builder. The Builder is used both
 * when storing a secret and when reading rows back.
 */
package app.lockbox;

/**
 * A lockbox entry: the encrypted secret together with the alias of the keystore key
 * that encrypts it.
 */
public class Secret {
    private String id;
    private String category;
    private String alias;
    /**
     * Set from TimeUtils.now() when a secret is stored.
     */
    private long timestamp;
    /**
     * Holds the encrypted text, not the plaintext, in both paths that build a Secret here.
     */
    private String secret;

    public String getAlias() {
        return alias;
    }

    public String getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    /**
     * Package-private, so only lockbox classes can read the ciphertext.
     */
    String getSecret() {
        return secret;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private Secret() {
    }

    static void setAlias(Secret secret, String alias) {
        secret.alias = alias;
    }

    static void setCategory(Secret secret, String category) {
        secret.category = category;
    }

    static void setId(Secret secret, String id) {
        secret.id = id;
    }

    static void setSecret(Secret secret, String encryptedPassword) {
        secret.secret = encryptedPassword;
    }

    static void setTimestamp(Secret secret, long timestamp) {
        secret.timestamp = timestamp;
    }

    static Secret.Builder builder() {
        return new Secret.Builder();
    }

    /**
     * build() returns the same instance the setters wrote to. Calling a setter after build()
     * therefore changes the Secret already handed out.
     */
    public static class Builder {
        private final Secret secret;

        private Builder() {
            this.secret = new Secret();
        }

        public Secret.Builder alias(String alias) {
            Secret.setAlias(secret, alias);
            return this;
        }

        public Secret build() {
            return secret;
        }

        public Secret.Builder category(String category) {
            Secret.setCategory(secret, category);
            return this;
        }

        public Secret.Builder id(String id) {
            Secret.setId(secret, id);
            return this;
        }

        public Secret.Builder secret(String encryptedSecret) {
            Secret.setSecret(secret, encryptedSecret);
            return this;
        }

        public Secret.Builder timestamp(long timestamp) {
            Secret.setTimestamp(secret, timestamp);
            return this;
        }
    }
}

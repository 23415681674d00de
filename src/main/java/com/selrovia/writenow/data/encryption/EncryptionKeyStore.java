package com.selrovia.writenow.data.encryption;

import android.content.Context;

import app.lockbox.EligibilityResult;
import app.lockbox.LockboxStore;

import com.google.common.base.Preconditions;

public class EncryptionKeyStore {

  private final LockboxStore store;

  private EncryptionKeyStore(Context context) {
    this.store = LockboxStore.create(context);
  }

  public static EncryptionKeyStore create(Context context) {
    return new EncryptionKeyStore(context);
  }

  /**
   * Prepares to delete the encryption key. This is just a precondition interface and one MUST call
   * {@link #commit()} afterwards to have the key deleted.
   *
   * @param alias The Lockbox alias to delete it from
   * @return This for chaining
   */
  public EncryptionKeyStore deleteKey(String alias) {
    this.store.deleteSecret(alias, "EncryptionKey");
    return this;
  }

  /**
   * Prepares to delete the key. This is a precondition interface and one MUST call {@link
   * #commit()} afterwards to have the key removed.
   *
   * @return This for chaining
   */
  public EncryptionKeyStore removeKey() {
    this.store.deleteCategory("EncryptionKey");
    return this;
  }

  /**
   * Commits all precondition changes to the Lockbox storage
   */
  public void commit() {
    this.store.close();
  }

  public EligibilityResult storeKey(String alias, EncryptionParams params) {
    Preconditions.checkArgument(params.isCommitted());
    String keyBase64 = EncryptionUtils.encodeBase64(params.getEncryptionKey().getEncoded());
    return this.store.storeSecret(alias, "EncryptionKey", keyBase64);
  }
}

/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.selrovia.writenow.data.encryption.recovery;

public abstract class RecoveryOperationBase {}

/*
 * Promotion that tells of a running encryption key recovery. Named by PromotionsOrder as the trigger of its entry; like
 * AlarmPermissionNeededPromotion it holds no members of its own.
 */
package com.selrovia.writenow.data.encryption.recovery

abstract class EncryptionKeyRecoveryPromotion

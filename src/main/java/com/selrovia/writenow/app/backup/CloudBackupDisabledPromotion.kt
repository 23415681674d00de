/*
 * Promotion shown while the cloud backup is turned off. Named by PromotionsOrder as the trigger of its entry; like
 * AlarmPermissionNeededPromotion it holds no members of its own.
 */
package com.selrovia.writenow.app.backup

abstract class CloudBackupDisabledPromotion

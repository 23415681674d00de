/*
 * Lists promotion types in a fixed order, each entry tied to one promotion class through its
 * trigger. Kotlin gives each entry an ordinal equal to its declaration position, so the first
 * entry has ordinal 0 and the last has ordinal 6. Moving, adding or removing a line changes the
 * ordinals of the entries that follow it.
 */
package com.selrovia.writenow.app.promotion

import com.selrovia.writenow.app.backup.CloudBackupDisabledPromotion
import com.selrovia.writenow.app.backup.CloudBackupNoticePromotion
import com.selrovia.writenow.app.campaign.PlusCampaignPromotion
import com.selrovia.writenow.app.lock.AppLockBypassNoticePromotion
import com.selrovia.writenow.app.torvitor.PlusEntitlementNoticePromotion
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryPromotion
import com.selrovia.writenow.reminders.AlarmPermissionNeededPromotion
import kotlin.reflect.KClass

/**
 * Defines order in which promotions are shown.
 */
enum class PromotionsOrder(
    val trigger: KClass<*>
) {
    /**
     * The trigger holds the promotion's class as a KClass, so each entry can be matched to a
     * promotion by its type rather than by an instance.
     */
    ENCRYPTION_KEY_RECOVERY(trigger = EncryptionKeyRecoveryPromotion::class),
    ALARM_PERMISSION_NEEDED(trigger = AlarmPermissionNeededPromotion::class),
    APP_LOCK_BYPASS_NOTICE(trigger = AppLockBypassNoticePromotion::class),
    CLOUD_BACKUP_NOTICE(trigger = CloudBackupNoticePromotion::class),
    CLOUD_BACKUP_DISABLED(trigger = CloudBackupDisabledPromotion::class),
    PLUS_ENTITLEMENT_NOTICE(trigger = PlusEntitlementNoticePromotion::class),
    PLUS_CAMPAIGN(trigger = PlusCampaignPromotion::class),
}

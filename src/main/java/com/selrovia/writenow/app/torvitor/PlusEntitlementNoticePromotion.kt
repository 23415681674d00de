/*
 * Promotion that tells of a new Plus entitlement. Named by PromotionsOrder as the trigger of its entry; like
 * AlarmPermissionNeededPromotion it holds no members of its own.
 */
package com.selrovia.writenow.app.torvitor

abstract class PlusEntitlementNoticePromotion

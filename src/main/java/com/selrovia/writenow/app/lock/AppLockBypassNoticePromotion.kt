/*
 * Promotion that tells of a pending app-lock bypass. Named by PromotionsOrder as the trigger of its entry; like
 * AlarmPermissionNeededPromotion it holds no members of its own.
 */
package com.selrovia.writenow.app.lock

abstract class AppLockBypassNoticePromotion

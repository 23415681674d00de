/*
 * Promotion of a Plus campaign. Named by PromotionsOrder as the trigger of its entry; like
 * AlarmPermissionNeededPromotion it holds no members of its own.
 */
package com.selrovia.writenow.app.campaign

abstract class PlusCampaignPromotion

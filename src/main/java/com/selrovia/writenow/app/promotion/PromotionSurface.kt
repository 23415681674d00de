/*
 * Names the two screen areas, home and settings, where promotions can appear.
 */
package com.selrovia.writenow.app.promotion

enum class PromotionSurface {
    HOME,
    SETTINGS
}

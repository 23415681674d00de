/*
 * Abstract promotion that keeps a private four-step state: idle, checking, should-show and
 * should-dismiss.
 */
package com.selrovia.writenow.reminders

abstract class AlarmPermissionNeededPromotion {
    private enum class State {
        IDLE,
        CHECKING,
        SHOULD_SHOW,
        SHOULD_DISMISS;
    }
}

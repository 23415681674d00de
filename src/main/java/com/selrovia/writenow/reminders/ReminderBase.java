/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.selrovia.writenow.reminders;

public abstract class ReminderBase {
}

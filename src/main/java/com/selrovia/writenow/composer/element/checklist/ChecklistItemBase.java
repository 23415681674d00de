/*
 * Declares an empty abstract base type that holds no state or behavior.
 */
package com.selrovia.writenow.composer.element.checklist;

public abstract class ChecklistItemBase {
}

/*
 * Abstract base type declaring no members; subclasses define all state and behavior.
 */
package com.selrovia.writenow.composer.editor;

public abstract class EditorElementBase {
}

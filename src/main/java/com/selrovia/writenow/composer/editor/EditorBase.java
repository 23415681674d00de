/*
 * Declares an abstract base type with no members or behaviour.
 */
package com.selrovia.writenow.composer.editor;

public abstract class EditorBase {
}

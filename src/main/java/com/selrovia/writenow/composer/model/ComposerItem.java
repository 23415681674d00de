/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.selrovia.writenow.composer.model;

public abstract class ComposerItem {
}

/*
 * Empty base type for composer elements; it declares no members.
 */
package com.selrovia.writenow.composer.model;

public abstract class ComposerElement {
}

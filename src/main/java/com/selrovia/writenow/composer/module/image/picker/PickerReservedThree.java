/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.selrovia.writenow.composer.module.image.picker;

public abstract class PickerReservedThree {}

/*
 * An empty abstract base with no members or behaviour of its own.
 */
package com.selrovia.writenow.composer.module.image.picker;

public abstract class ImagePickerBase {
}

/*
 * Declares an abstract class with no members, so it can only be subclassed, not created directly.
 */
package com.selrovia.writenow.ui.photo;

public abstract class PhotoGalleryBase
{
}

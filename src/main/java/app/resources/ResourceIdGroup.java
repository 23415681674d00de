/*
 * Holds three consecutive integer resource ids as static constants.
 */
package app.resources;

public abstract class ResourceIdGroup {
    public static final int firstResourceId = 2131165347;
    public static final int secondResourceId = 2131165348;
    public static final int thirdResourceId = 2131165349;
}

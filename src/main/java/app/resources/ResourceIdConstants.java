package app.resources;

public abstract class ResourceIdConstants {
    /**
     * Plain int constant; being static final, it is inlined into callers at compile time.
     */
    public static final int resourceId = 2130969552;
}

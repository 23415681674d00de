/*
 * Publishes the resourceIdConstant attribute id from R as a static constant.
 */
package app.resources;

import com.selrovia.writenow.R;

public abstract class ResourceIdConstants {
    public static final int resourceId = R.attr.resourceIdConstant;
}

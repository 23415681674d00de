/*
 * Hands out one PopoverView per config class, creating it on first request and reusing it
 * afterwards. BannerConfig maps to a SubheadView and OptionSheet maps to a ToolbarView. Any other
 * class throws IllegalArgumentException.
 */
package app.ui.popover;

import android.content.Context;
import android.util.ArrayMap;

import java.util.Map;

import widget.BannerConfig;
import app.ui.option.OptionSheet;
import app.toolbar.ToolbarView;
import ui.subhead.SubheadView;

public class PopoverViewFactory {
    /**
     * The cache is keyed by the Class object and createPresenter compares with ==. A subclass of
     * BannerConfig therefore misses the cache and then throws in createPresenter.
     */
    private final Map<Class, PopoverView> presenters = new ArrayMap<>();
    private final Context context;

    public PopoverViewFactory(Context context) {
        this.context = context;
    }

    private PopoverView createPresenter(Class ConfigClass) {
        if (ConfigClass == BannerConfig.class) {
            return createBannerPresenter(context);
        } else if (ConfigClass == OptionSheet.class) {
            return createPopoverPresenter(context);
        } else {
            throw new IllegalArgumentException("Config class type not supported");
        }
    }

    private static PopoverView createPopoverPresenter(Context context) {
        return new ToolbarView(context);
    }

    private static PopoverView createBannerPresenter(Context context) {
        return new SubheadView(context);
    }

    public PopoverView getPresenter(Class ConfigClass) {
        PopoverView presenter = presenters.get(ConfigClass);
        if (presenter == null) {
            presenter = createPresenter(ConfigClass);
            presenters.put(ConfigClass, presenter);
        }
        return presenter;
    }
}

/*
 * Dialog row showing a single image, padded above and below, whose height follows the image's
 * aspect ratio through adjustViewBounds.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

public class ImageItem implements ViewItem {
  private final int imageResId;
  private final Drawable drawable;

  /**
   * Holds either a resource id or a drawable; a nonzero id wins in createView.
   */
  private ImageItem(int imageResId, Drawable drawable) {
    this.imageResId = imageResId;
    this.drawable = drawable;
  }

  public static ImageItem ofResource(int imageResId) {
    return new ImageItem(imageResId, null);
  }

  @Override
  public int getLayoutId() {
    return 2131166025;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup root) {
    Context context = inflater.getContext();
    int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_normal);

    ImageView view = new ImageView(context);
    view.setPadding(0, padding, 0, padding);
    // Id 0 means no resource is set. With neither an id nor a drawable, the view is left without
    // an image.
    if (imageResId != 0) {
      view.setImageResource(imageResId);
    } else if (drawable != null) {
      view.setImageDrawable(drawable);
    }
    view.setAdjustViewBounds(true);
    return view;
  }

  @Override
  public void applyColorScheme(UiColorScheme scheme) {
    ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
  }
}

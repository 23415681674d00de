/*
 * Shows one image as a modal row, padded above and below by the u1 dimension, with adjusted view
 * bounds so the view's size follows the image's aspect ratio. ofImageRes is the only factory and
 * always leaves the drawable null.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

public class ImageExtension implements ModalExtension {
  private final int imageRes;
  private final Drawable drawable;

  private ImageExtension(int imageRes, Drawable drawable) {
    this.imageRes = imageRes;
    this.drawable = drawable;
  }

  public static ImageExtension ofImageRes(int imageRes) {
    return new ImageExtension(imageRes, null);
  }

  @Override
  public int getSpacing() {
    // Dimension resource id that ModalExtension passes on as the row's layout id.
    return R.dimen.u3;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    Context context = inflater.getContext();
    int padding = context.getResources().getDimensionPixelSize(R.dimen.u1);
    ImageView imageView = new ImageView(context);
    imageView.setPadding(0, padding, 0, padding);
    // A nonzero resource id wins over the drawable; with neither, the image view is left empty.
    if (imageRes != 0) {
      imageView.setImageResource(imageRes);
    } else if (drawable != null) {
      imageView.setImageDrawable(drawable);
    }
    imageView.setAdjustViewBounds(true);
    return imageView;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    ColorSchemeBinder.applyColorScheme(this, colorScheme);
  }
}

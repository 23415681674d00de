/*
 * Builds an upsell row from the upsell_extension layout: an optional image, a message, and primary
 * and secondary buttons with the texts and click listeners given by the caller. Every value is
 * fixed at construction; createView only reads them into freshly inflated views.
 */
package app.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextView;

public class UpsellExtension implements ModalExtension {
  /**
   * Used as the image height in pixels when positive, not as row spacing; getSpacing returns 0
   * whatever this holds.
   */
  private final int spacing;
  private final int imageRes;
  private final int messageRes;

  private final int primaryText;
  private final View.OnClickListener primaryListener;
  private final int secondaryText;
  private final View.OnClickListener secondaryListener;

  public UpsellExtension(
      int spacing,
      int imageRes,
      int messageRes,
      int primaryText,
      View.OnClickListener primaryListener,
      int secondaryText,
      View.OnClickListener secondaryListener) {
    this.spacing = spacing;
    this.imageRes = imageRes;
    this.messageRes = messageRes;
    this.primaryText = primaryText;
    this.primaryListener = primaryListener;
    this.secondaryText = secondaryText;
    this.secondaryListener = secondaryListener;
  }

  /**
   * Same as calling the constructor with the same arguments.
   */
  public static UpsellExtension create(
      int spacing,
      int imageRes,
      int messageRes,
      int primaryText,
      View.OnClickListener primaryListener,
      int secondaryText,
      View.OnClickListener secondaryListener) {
    return new UpsellExtension(
        spacing, imageRes, messageRes, primaryText, primaryListener, secondaryText, secondaryListener);
  }

  @Override
  public int getSpacing() {
    return 0;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View view = inflater.inflate(R.layout.upsell_extension, parent, false);

    ImageView image = view.findViewById(R.id.upsell_extension_image);
    // An imageRes of 0 hides the image entirely.
    if (imageRes != 0) {
      image.setVisibility(View.VISIBLE);
      image.setImageResource(imageRes);
    } else {
      image.setVisibility(View.GONE);
    }
    // Only positive values override the layout's image height, and the height is set even when the
    // image is hidden.
    if (spacing > 0) {
      image.getLayoutParams().height = spacing;
    }

    UiTextView message = view.findViewById(R.id.upsell_extension_message);
    // messageRes, primaryText and secondaryText are passed to setText(int), so each must be a real
    // string resource id.
    message.setText(messageRes);

    Button primaryButton = view.findViewById(R.id.upsell_extension_primary_button);
    primaryButton.setText(primaryText);
    primaryButton.setOnClickListener(primaryListener);

    Button secondaryButton = view.findViewById(R.id.upsell_extension_secondary_button);
    secondaryButton.setText(secondaryText);
    secondaryButton.setOnClickListener(secondaryListener);
    return view;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    ColorSchemeBinder.applyColorScheme(this, colorScheme);
  }
}

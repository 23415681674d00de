/*
 * Turns web addresses, e-mail addresses and the like in a text view into tappable links; the mask
 * takes Linkify's flags (1 web, 2 e-mail, 3 both).
 */
package app.util;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public abstract class TextViewUtils {

    public static void addLinks(TextView view, int linkifyMask) {
        Linkify.addLinks(view, linkifyMask);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

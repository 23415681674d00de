/*
 * Gives a brief 15 ms haptic pulse. On Android O and later it uses a one-shot effect tagged with
 * alarm-usage audio attributes; on older releases it uses the legacy millisecond vibrate call.
 */
package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public abstract class Vibration {
    /**
     * Built once and shared by every call; these attributes mark the vibration as an alarm-usage
     * sonification.
     */
    private static final AudioAttributes VIBRATION_ATTRIBUTES = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();

    public static void vibrateShort(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE),
                    VIBRATION_ATTRIBUTES);
        } else {
            vibrator.vibrate(15);
        }
    }
}

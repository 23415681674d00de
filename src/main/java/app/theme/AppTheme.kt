/*
 * The app's Compose theme: AppTheme builds a Material colour scheme and an AppColors set from the
 * app's colour resources and the Android theme, and provides both to its content; appColors reads
 * the set back. Written in Kotlin from the decompiled AppTheme/AppColors files, which stay out.
 */
package app.theme

import android.content.Context
import android.util.TypedValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.selrovia.writenow.R

@Immutable
data class AppColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val error: Color,
    val iconTint: Color,
)

private val LocalAppColors = staticCompositionLocalOf<AppColors> { error("No AppColors provided") }

/** The colours of the nearest AppTheme. */
@Composable
fun appColors(): AppColors = LocalAppColors.current

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val accent = Color(themeColor(context, android.R.attr.colorAccent))
    val colors = AppColors(
        textPrimary = colorResource(R.color.text_primary),
        textSecondary = colorResource(R.color.text_secondary),
        accent = accent,
        // The same red as UiColor.RED.
        error = Color(0xFFE53935),
        iconTint = colorResource(R.color.text_primary),
    )
    val scheme = lightColorScheme(
        primary = Color(themeColor(context, android.R.attr.colorPrimary)),
        secondary = accent,
        error = colors.error,
        onBackground = colors.textPrimary,
        onSurface = colors.textPrimary,
    )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalAppColors provides colors, content = content)
    }
}

private fun themeColor(context: Context, attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return value.data
}

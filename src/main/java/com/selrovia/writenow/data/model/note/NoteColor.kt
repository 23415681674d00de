/*
 * Lists the colours a note can have, each with a label string resource. fromName turns a stored
 * name back into a colour and falls back to DEFAULT.
 */
package com.selrovia.writenow.data.model.note

import androidx.annotation.Keep
import com.selrovia.writenow.R

@Keep
enum class NoteColor(val labelRes: Int) {
    PURPLE(R.string.label_color_purple),
    INDIGO(R.string.label_color_indigo),
    BLUE(R.string.label_color_blue),
    CYAN(R.string.label_color_cyan),
    BURGUNDY(R.string.label_color_burgundy),
    PINK(R.string.label_color_pink),
    TEAL(R.string.label_color_teal),
    GREEN(R.string.label_color_green),
    RED(R.string.label_color_red),
    DEEP_ORANGE(R.string.label_color_deep_orange),
    ORANGE(R.string.label_color_orange),
    YELLOW(R.string.label_color_yellow),
    BROWN(R.string.label_color_brown),
    BLUE_GREY(R.string.label_color_blue_grey),
    GRAY(R.string.label_color_gray),
    DEFAULT(R.string.label_color_none);

    companion object {
        @JvmStatic
        fun fromName(name: String?): NoteColor =
            try {
                when {
                    name == null -> DEFAULT
                    else -> valueOf(name)
                }
            } catch (exception: Exception) {
                DEFAULT
            }
    }
}

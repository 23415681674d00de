/*
 * What a settings row shows at its end: a ToggleState, a RowSubtitles value or a RowAction.
 */
package rowbuilder;

public interface RowWidget {
}

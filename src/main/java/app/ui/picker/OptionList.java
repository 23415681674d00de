/*
 * Single-choice radio list for modal dialogs. The choice lives on the ListOption objects
 * themselves through their dismissOnSelect flag: the adapter starts with the first flagged option
 * selected, a tap moves the flag from the tracked option to the tapped one, and each row's radio
 * reflects its option's flag. getSelectedOption returns null until createView has built the
 * adapter. Because the flags are set on the caller's option objects, the choice made here can be
 * read from those options afterwards too.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;

import java.util.List;

public class OptionList implements ModalExtension {
  /**
   * The same list object goes to the adapter in createView, so its options are the ones whose
   * flags change.
   */
  private final List options;
  private RadioAdapter adapter;

  private OptionList(List options) {
    this.options = Preconditions.checkNotNull(options);
  }

  /**
   * The adapter is read back from the list view so this static handler needs no reference to the
   * enclosing instance.
   */
  private static void onOptionClick(AdapterView<?> adapterView, View view, int position, long id) {
    RadioAdapter.selectPosition((RadioAdapter) adapterView.getAdapter(), position);
  }

  @Override
  public int getSpacing() {
    // Zero, so no spacing resource id is handed on as the layout id for this row.
    return 0;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    Context context = inflater.getContext();
    adapter = new RadioAdapter(context, options);

    ListView listView = new ListView(context);
    listView.setAdapter(adapter);
    listView.setDivider(null);
    listView.setVerticalScrollBarEnabled(false);
    listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // A transparent selector and cache hint remove the tap highlight, so the radio buttons alone
    // show the choice.
    listView.setSelector(context.getResources().getDrawable(android.R.color.transparent));
    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setOnItemClickListener((adapterView, view, position, id) ->
        onOptionClick(adapterView, view, position, id));
    return listView;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    ColorSchemeBinder.applyColorScheme(this, colorScheme);
  }

  public ListOption getSelectedOption() {
    // Null both before createView and when no option was flagged at creation or tapped since.
    return adapter == null ? null : RadioAdapter.selectedOf(adapter);
  }

  public static OptionList create(List options) {
    return new OptionList(options);
  }

  private static class RadioAdapter extends ArrayAdapter {
    private static class RowHolder {
      RadioButton radio;
      UiTextView title;
      UiTextView description;
    }

    private ListOption selected;

    /**
     * Only the first flagged option is tracked as selected; with none flagged, selected starts
     * null.
     */
    private RadioAdapter(Context context, List options) {
      super(context, 0, options);
      for (int i = 0; i < options.size(); i++) {
        ListOption option = (ListOption) options.get(i);
        if (option.isDismissOnSelect()) {
          selected = option;
          return;
        }
      }
    }

    private void bindView(RowHolder holder, int position) {
      ListOption option = (ListOption) getItem(position);
      if (option == null) {
        return;
      }

      // Disabled options keep their text but are drawn in the disabled colors.
      boolean enabled = isEnabled(position);
      holder.radio.setChecked(option.isDismissOnSelect());
      holder.title.setText(option.getTitle());
      holder.title.setSingleLine(option.isSingleLine());
      holder.title.setTextColor(enabled
          ? UiColor.BODY_PRIMARY.value() : UiColor.BODY_PRIMARY_DISABLED.value());
      holder.description.setTextColor(enabled
          ? UiColor.BODY_SECONDARY.value() : UiColor.BODY_SECONDARY_DISABLED.value());
      // The description row is hidden when the description is null or empty.
      holder.description.setVisibility(
          TextUtils.isEmpty(option.getDescription()) ? View.GONE : View.VISIBLE);
      holder.description.setText(option.getDescription());
    }

    @Override
    public boolean isEnabled(int position) {
      ListOption option = (ListOption) getItem(position);
      return option != null && option.isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      RowHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.ui_dialog_list_radio_options_row, parent, false);
        holder = new RowHolder();
        holder.radio = convertView.findViewById(
            R.id.ui_dialog_list_radio_options_row_radio_button);
        holder.title = convertView.findViewById(
            R.id.ui_dialog_list_radio_options_row_title);
        holder.description = convertView.findViewById(
            R.id.ui_dialog_list_radio_options_row_description);
        // The radio takes no clicks of its own, so a tap anywhere on the row reaches the list's
        // item click handler.
        holder.radio.setClickable(false);
        convertView.setTag(holder);
      } else {
        holder = (RowHolder) convertView.getTag();
      }

      bindView(holder, position);
      return convertView;
    }

    private ListOption getSelectedItem() {
      return selected;
    }

    /**
     * Example: A is flagged and B is tapped, so A's flag is cleared, B's is set, selected becomes
     * B and notifyDataSetChanged redraws every radio. Tapping the current option again leaves it
     * selected.
     */
    private void select(int position) {
      ListOption option = (ListOption) getItem(position);
      if (option == null) {
        return;
      }

      if (selected != null) {
        selected.setDismissOnSelect(false);
      }

      option.setDismissOnSelect(true);
      selected = option;
      notifyDataSetChanged();
    }

    /**
     * Static bridges let the enclosing class reach the private methods of this nested adapter.
     */
    static ListOption selectedOf(RadioAdapter adapter) {
      return adapter.getSelectedItem();
    }

    static void selectPosition(RadioAdapter adapter, int position) {
      adapter.select(position);
    }
  }
}

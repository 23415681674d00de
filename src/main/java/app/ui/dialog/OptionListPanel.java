/*
 * Shows a list of ListOption rows as single-choice radio rows and reports which one the user
 * picked. createView builds a ListView backed by an OptionAdapter that holds the current
 * selection. Tapping a row goes through selectAt, which moves the checked flag on the ListOption
 * objects themselves and redraws the list. getSelectedOption reads that selection, so it returns
 * null until createView has run.
 */
package app.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class OptionListPanel implements ViewItem {

    private final List<ListOption> options;
    /**
     * Created in createView and null until then, which getSelectedOption checks before reading it.
     */
    private OptionAdapter adapter;

    private OptionListPanel(List<ListOption> options) {
        // A null list fails here, at construction, rather than later when the adapter is built.
        this.options = Preconditions.checkNotNull(options);
    }

    public static OptionListPanel create(List<ListOption> options) {
        return new OptionListPanel(options);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = inflater.getContext();

        // A new adapter is made on each call, so calling createView again replaces the one
        // getSelectedOption reads; its starting selection comes from the options' own checked
        // flags.
        adapter = new OptionAdapter(ctx, options);

        ListView list = new ListView(ctx);
        list.setAdapter(adapter);
        // No dividers, scroll bar, overscroll glow or pressed highlight: the transparent selector
        // and zero cache color hint leave each row drawing only what bindRow sets.
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setSelector(ctx.getResources().getDrawable(android.R.color.transparent));
        list.setCacheColorHint(0);
        // A row click drives selection; because isEnabled returns false for disabled options,
        // ListView does not deliver clicks for those rows.
        list.setOnItemClickListener((parent, view, position, id) -> OptionAdapter.selectAt(((OptionAdapter) parent.getAdapter()), position));

        return list;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
    }

    public ListOption getSelectedOption() {
        return adapter == null ? null : OptionAdapter.selectedOf(adapter);
    }

    private static class OptionAdapter extends ArrayAdapter<ListOption> {

        /**
         * The option this adapter treats as picked; null when no option started checked and none
         * has been tapped.
         */
        private ListOption selected;

        private OptionAdapter(Context ctx, List<ListOption> options) {
            super(ctx, 0, options);
            // Takes the first option already checked, e.g. with options A, B (checked), C
            // (checked) the selection starts as B.
            for (ListOption o : options) {
                if (o.isChecked()) {
                    selected = o;
                    break;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflate only when there is no recycled row; a recycled row keeps its holder in the
            // tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_option, parent, false);

                holder = new ViewHolder();
                holder.radio = convertView.findViewById(R.id.list_option_radio);
                holder.title = convertView.findViewById(R.id.list_option_title);
                holder.subtitle = convertView.findViewById(R.id.list_option_subtitle);

                // The row handles the click, not the radio button itself.
                holder.radio.setClickable(false);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindRow(holder, position);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            ListOption o = getItem(position);
            // A position with no item counts as disabled.
            return o != null && o.isEnabled();
        }

        private void bindRow(ViewHolder holder, int position) {
            ListOption o = getItem(position);
            if (o == null) {
                return;
            }

            // Every getView rebinds all fields because a recycled row still shows the previous
            // option's check state and colors.
            boolean enabled = isEnabled(position);

            holder.radio.setChecked(o.isChecked());

            holder.title.setText(o.getTitle());
            holder.title.setSingleLine(o.isSingleLine());
            holder.title.setTextColor((enabled ? UiColor.BODY_PRIMARY : UiColor.BODY_PRIMARY_DISABLED).value());

            holder.subtitle.setTextColor((enabled ? UiColor.BODY_SECONDARY : UiColor.BODY_SECONDARY_DISABLED).value());
            // Hidden when the description is null or empty, so a title-only option takes no extra
            // height.
            holder.subtitle.setVisibility(TextUtils.isEmpty(o.getDescription()) ? View.GONE : View.VISIBLE);
            holder.subtitle.setText(o.getDescription());
        }

        private ListOption getSelected() {
            return selected;
        }

        /**
         * Static bridges to the private members, used by the click lambda and getSelectedOption.
         */
        static ListOption selectedOf(OptionAdapter adapter) {
            return adapter.getSelected();
        }

        static void selectAt(OptionAdapter adapter, int position) {
            adapter.select(position);
        }

        /**
         * Ignores a position with no item; otherwise unchecks every option before checking
         * and tracking the new one, so tapping the already selected row leaves it checked.
         */
        private void select(int position) {
            ListOption o = getItem(position);
            if (o == null) {
                return;
            }

            for (int i = 0; i < getCount(); i++) {
                ListOption other = getItem(i);
                if (other != null) {
                    other.setChecked(false);
                }
            }

            o.setChecked(true);
            selected = o;

            // Redraws the visible rows so the old radio clears and the new one fills.
            notifyDataSetChanged();
        }

        /**
         * Caches the three child views of one inflated row.
         */
        private static class ViewHolder {

            private RadioButton radio;
            private UiTextView title;
            private UiTextView subtitle;

        }

    }
}

/*
 * Lets the user browse folders inside a modal dialog by driving a FolderExplorer model and drawing
 * whatever contents it reports. The constructor connects the model's contents callback to
 * updateList and then starts loading either the root folder or a given entity. updateList uses the
 * views that createView assigns, so contents must not be delivered before createView has run.
 * Tapping a type-2 entry loads it in the model, any other entry goes to the item listener, and the
 * back button asks the model to go up. The new-folder button opens a second dialog that copies the
 * host's system-window setting.
 */
package app.ui.picker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.text.UiTextView;

import app.dialog.ModalDialog;
import app.dialog.NewFolderDialog;
import app.graphics.ColorIconUtils;
import app.explorer.FolderExplorer;
import app.model.Note;
import app.notes.db.DirectoryTable;
import tasks.DisposableBag;

import java.util.ArrayList;
import java.util.List;

public class FolderPickerView implements ModalExtension {
  /**
   * Gets the entries the user taps that are not folders; folders are opened in place and never
   * reported here.
   */
  public interface ItemListener {
    void onItemSelected(Note item);
  }

  private final ModalDialog host;
  private final FolderExplorer model;
  /**
   * True only for createWithSelection: it shows the new-folder button, limits the model to folders
   * and picks the no-subfolders empty message.
   */
  private final boolean showNewFolder;

  private UiTextView titleText;
  private UiBorderlessIconButton backButton;
  private UiBorderlessIconButton newFolderButton;
  private ListView listView;
  private UiTextView emptyText;
  private ExplorerAdapter adapter;

  /**
   * Optional; while it is null, taps on entries that are not folders do nothing.
   */
  private ItemListener itemListener;

  /**
   * showNewFolder also decides whether the model lists only folders and which empty message is
   * shown.
   */
  private FolderPickerView(ModalDialog host, DisposableBag disposableBag,
      long initialEntityId, boolean showNewFolder) {
    this.host = host;
    this.showNewFolder = showNewFolder;
    // The model shares the host's context and the caller's disposable bag, so its work is tied to
    // whatever owns that bag.
    model = new FolderExplorer(host.getContext(), disposableBag);
    model.setFoldersOnly(showNewFolder);
    model.setListener(new FolderExplorer.Listener() {
      @Override
      public void onLoadingChanged(boolean visible) {
      }

      @Override
      public void onContentsChanged(Note parentEntity, List items) {
        refreshFromModel(FolderPickerView.this, items);
      }
    });

    // An id of zero or below means no starting entity, so browsing starts at the root folder;
    // create passes 0 to take this path.
    if (initialEntityId <= 0) {
      model.openEntity(DirectoryTable.rootFolder);
    } else {
      model.loadEntityById(initialEntityId);
    }
  }

  private void onBackClick(View view) {
    model.goUp();
  }

  private void onNewFolderClick(View view) {
    showNewFolderDialog();
  }

  private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Note item = (Note) adapterView.getItemAtPosition(position);
    // Type 2 marks a folder: open it instead of selecting it.
    if (item.getType() == 2) {
      model.loadEntityById(item.getId());
    } else if (itemListener != null) {
      itemListener.onItemSelected(item);
    }
  }

  /**
   * Redraws from the model's current position: the title shows the current folder name, back is
   * disabled at the root, and only one of list and empty message is visible, so an empty items
   * list hides the list and shows the message.
   */
  private void updateList(List items) {
    titleText.setText(model.getCurrentName());
    backButton.setEnabled(!model.isAtRoot());

    adapter.replaceItems(items);

    listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * The new-folder dialog is a fresh ModalDialog on the host's context, switched to a system
   * window only when the host is one, so both use the same kind of window.
   */
  private void showNewFolderDialog() {
    ModalDialog dlg = new ModalDialog(host.getContext());
    if (host.isSystemWindow()) {
      dlg.enableSystemWindow();
    }

    NewFolderDialog.showNewFolderDialog(dlg, model).show();
  }

  @Override
  public int getSpacing() {
    // Returns a dimension resource id, not pixels; ModalExtension hands this value on as the row's
    // layout id.
    return R.dimen.u3;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    Context context = inflater.getContext();

    View view = inflater.inflate(R.layout.explorer_extension, parent, false);
    titleText = view.findViewById(R.id.explorer_extension_title);
    backButton = view.findViewById(R.id.explorer_extension_back);
    backButton.setOnClickListener(v -> onBackClick(v));
    newFolderButton = view.findViewById(R.id.explorer_extension_new_folder);
    newFolderButton.setOnClickListener(v -> onNewFolderClick(v));
    newFolderButton.setVisibility(showNewFolder ? View.VISIBLE : View.GONE);

    adapter = new ExplorerAdapter(context, new ArrayList<>());
    listView = view.findViewById(R.id.explorer_extension_list);
    // No dividers, scrollbar or overscroll effect, so the list blends into the dialog body.
    listView.setDivider(null);
    listView.setVerticalScrollBarEnabled(false);
    listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((adapterView, v, position, id) ->
        onItemClick(adapterView, v, position, id));
    emptyText = view.findViewById(R.id.explorer_extension_empty_text);
    // This message depends on the model's folders-only flag, which the constructor set from
    // showNewFolder.
    emptyText.setText(model.isFoldersOnly()
        ? R.string.entity_explorer_no_subfolders
        : R.string.entity_explorer_folder_empty);
    return view;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    ColorSchemeBinder.applyColorScheme(this, colorScheme);
  }

  public FolderExplorer getModel() {
    return model;
  }

  public void setItemListener(ItemListener itemListener) {
    this.itemListener = itemListener;
  }

  /**
   * Folders-only picker with the new-folder button, opened at initialEntityId, or at the root if
   * that id is zero or below.
   */
  public static FolderPickerView createWithSelection(ModalDialog host,
      DisposableBag disposableBag, long initialEntityId) {
    return new FolderPickerView(host, disposableBag, initialEntityId, true);
  }

  /**
   * Lists every entry type without the new-folder button and always starts at the root.
   */
  public static FolderPickerView create(ModalDialog host, DisposableBag disposableBag) {
    return new FolderPickerView(host, disposableBag, 0, false);
  }

  /**
   * Static bridge called from the model listener set up in the constructor.
   */
  static void refreshFromModel(FolderPickerView folderPickerView, List items) {
    folderPickerView.updateList(items);
  }

  /**
   * Rows are single-line text views built in code; resource 0 is passed to ArrayAdapter because
   * getView never inflates one.
   */
  private static class ExplorerAdapter extends ArrayAdapter {
    private static class ViewHolder {
      UiTextView title;
    }

    private ExplorerAdapter(Context context, List items) {
      super(context, 0, items);
    }

    /**
     * Folder rows show their label with a folder icon on the left and a chevron on the right;
     * other rows show the attachment title. Drawables and padding are cleared for non-folder rows
     * because a recycled view may still hold a folder row's icons.
     */
    private void bindView(ViewHolder holder, int position) {
      Note item = (Note) getItem(position);
      if (item == null) {
        return;
      }

      if (item.getType() == 2) {
        holder.title.setText(item.getLabel());
        Resources res = getContext().getResources();
        holder.title.setCompoundDrawablesWithIntrinsicBounds(
            ColorIconUtils.load(res, Icon.explorerListItem(Icon.FOLDER)), null,
            ColorIconUtils.load(res, Icon.explorerListItem(Icon.CHEVRON)), null);
        holder.title.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.u1));
      } else {
        holder.title.setText(item.getAttachment().getTitle());
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.title.setCompoundDrawablePadding(0);
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A null convertView means no row can be reused, so a new text view is styled once and its
      // holder is stored in the tag that later calls read back.
      if (convertView == null) {
        UiTextView textView = new UiTextView(getContext());
        convertView = textView;

        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.u1);
        textView.setTextColor(UiColor.BODY_PRIMARY.value());
        textView.setPadding(padding, padding, 0, padding);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        holder = new ViewHolder();
        holder.title = textView;
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      bindView(holder, position);
      return convertView;
    }

    /**
     * Clears before adding, so the adapter always holds only the latest contents callback instead
     * of appending to older results.
     */
    public void replaceItems(List items) {
      clear();
      addAll(items);
    }
  }
}

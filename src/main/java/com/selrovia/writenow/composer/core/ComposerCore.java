/*
 * Connects a composer view, an EditorController and an InputController to a host bridge. setUp
 * builds one tool option sheet whose selections are turned into editor actions such as adding
 * checklist, image or audio elements. Lists of NoteContent are turned into editor elements, with
 * text merged into the first text element. Permission and activity requests draw codes from one
 * shared counter and park their callbacks in two sparse arrays until the matching result method
 * removes and fires them. The modalVisible flag, set by showModal and hideModal, gates tool picks
 * and the done button, and a theme listener reapplies colors on each change.
 */
package com.selrovia.writenow.composer.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import host.Bindings;
import host.ComposerEvents;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.editor.EditorController;
import com.selrovia.writenow.composer.element.checklist.ChecklistElement;
import com.selrovia.writenow.composer.model.Tool;
import com.selrovia.writenow.composer.module.image.picker.ImagePickerModule;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.google.common.base.Preconditions;

import element.audio.AudioElement;

import app.content.AudioContent;
import app.content.ChecklistContent;
import app.content.ImageContent;
import app.content.NoteContent;
import app.content.TextContent;

import app.element.BaseElement;

import app.editor.image.ImageBlock;
import app.editor.text.TextElement;

import app.dialog.DialogFactory;
import app.dialog.MessageDialog;
import app.dialog.ModalDialog;
import app.dialog.ProgressDialog;

import app.ui.option.LabelItem;
import app.ui.option.OptionItem;
import app.ui.option.OptionSelectListener;
import app.ui.option.OptionSheet;

import app.ui.util2.ActivityResultListener;
import app.ui.helpers.ToolAvailability;

import app.permissions.PermissionRequester;
import app.permissions.PermissionResultListener;

import app.telemetry.AnalyticsEvents;
import app.telemetry.CrashLog;

import app.config.FeatureFlags;

import theme.ThemeState;

import input.InputController;
import input.ScreenModule;

import modal.ModalLauncher;

import dialog.DialogHost;

import tasks.ResultCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Coordinates user actions with the model and view. */
public class ComposerCore implements PermissionRequester {
  // Callbacks for permission request results
  private final SparseArray<PermissionResultListener> pendingPermissionCallbacks = new SparseArray<>();

  // Callbacks for startActivityForResult
  private final SparseArray<ActivityResultListener> pendingActivityCallbacks = new SparseArray<>();

  // Named counters, also passed on to the editor
  private final Map<String, Integer> counters = new ArrayMap<>();
  private final ComposerClientType clientType;
  private final ComposerView composerView;
  private final EditorController editor;
  private final Bindings hostBridge;
  private final ComposerHost hostCallbacks;
  private final ComposerEvents composerEvents;
  private final InputController inputController;
  private final ThemeState themeProvider;
  /**
   * Set only by showModal and hideModal; while true, tool selections and done clicks are dropped.
   */
  private boolean modalVisible;
  /**
   * Built once in setUp; applyToolbarConfig pushes it to the toolbar again after a modal hides and
   * after clearAll.
   */
  private OptionSheet toolbarConfig;

  /**
   * Shared by permission and activity requests, so within one instance the two maps never receive
   * the same code; post-increment hands out 3000 first, then 3001, and so on.
   */
  private int nextRequestCode = 3000;

  /**
   * The callbacks InputController uses to reach back into this core for dialogs, theme, views,
   * permissions and intents.
   */
  private final InputController.InputListener inputListener =
      new InputController.InputListener() {
        @Override
        public void requestPermissions(
            PermissionResultListener resultListener, String[] permissions) {
          request(resultListener, permissions);
        }

        @Override
        public DialogFactory getDialogFactory() {
          return ComposerCore.this.getDialogFactory();
        }

        @Override
        public ThemeState getThemeState() {
          return themeProvider;
        }

        @Override
        public ViewGroup getElementsContainer() {
          return editor.getView().getElementsContainer();
        }

        @Override
        public int launchIntent(Intent intent, ActivityResultListener resultListener) {
          // With a listener the caller gets the real request code; without one, startActivity
          // still registers a no-op callback under a fresh code, but 0 is returned, so that entry
          // can't be cleared through removeResult.
          if (resultListener != null) {
            return startActivityForResult(intent, resultListener);
          } else {
            startActivity(intent);
            return 0;
          }
        }

        @Override
        public ComposerEvents getComposerEvents() {
          return composerEvents;
        }

        @Override
        public ComposerHost getComposerHost() {
          return hostCallbacks;
        }

        @Override
        public void addToEditorContainer(View view, ViewGroup.LayoutParams layoutParams) {
          composerView.addEditorView(view, layoutParams);
        }

        @Override
        public void removeResult(int requestCode) {
          removeActivityResult(requestCode);
        }

        @Override
        public void removeFromEditorContainer(View view) {
          composerView.removeEditorView(view);
        }

        @Override
        public ComposerToolbar getToolbar() {
          return ComposerCore.this.getToolbar();
        }

        // The editor is suspended when the first screen opens. It is resumed only when
        // onModalStateChanged reports the modal as hidden.
        @Override
        public void suspendEditor() {
          // Locks the editor before entering edit mode; the lock stays until
          // onModalStateChanged(false).
          editor.setLocked(true);
          editor.enterEditMode();
        }

        @Override
        public void onModalStateChanged(boolean visible) {
          // A visible=true report does nothing; only hiding unlocks, pauses editing and restores
          // the tool sheet on the toolbar.
          if (!visible) {
            editor.setLocked(false);
            editor.pauseEditing();
            applyToolbarConfig();
          }
        }
      };

  private final OptionSelectListener toolSelectionListener =
      new OptionSelectListener() {
        @Override
        public void onOptionSelected(OptionItem option) {
          // Ignores every tool pick while showModal is in effect.
          if (modalVisible) {
            return;
          }
          // Option titles are the Tool enum names set in setUp, so valueOf maps them back; a title
          // that is no Tool name throws IllegalArgumentException.
          Tool tool = Tool.valueOf(option.getTitle());
          switch (tool) {
            case IMAGE:
              pickImage();
              break;
            case CHECKLIST:
              toggleChecklist();
              break;
            case AUDIO:
              insertAudioElement();
              break;
            case SKETCH:
              toggleSketchMode();
              break;
            case SCREENSHOT:
              captureScreenshot();
              break;
          }
        }
      };

  /**
   * Message dialogs get the current color scheme and, for NOWPAD clients, an overlay; progress
   * dialogs come from buildProgressDialog.
   */
  private final DialogFactory dialogFactory =
      new DialogFactory() {
        @Override
        public MessageDialog createMessageDialog() {
          MessageDialog dialog = new MessageDialog(getContext());
          dialog.setColorScheme(themeProvider.getColorScheme());
          if (getClientType() == ComposerClientType.NOWPAD) {
            dialog.enableOverlay();
          }
          return dialog;
        }

        @Override
        public ProgressDialog createProgressDialog() {
          return buildProgressDialog();
        }
      };

  /**
   * Adapter that lets dialog code create dialogs and reach the context without holding the core
   * itself.
   */
  private final DialogHost dialogHost =
      new DialogHost() {
        @Override
        public ModalDialog create() {
          return createDialog();
        }

        @Override
        public Context getHost() {
          return getContext();
        }

        @Override
        public MessageDialog createMessageDialog() {
          return dialogFactory.createMessageDialog();
        }

        @Override
        public ProgressDialog createProgressDialog() {
          return dialogFactory.createProgressDialog();
        }
      };

  /**
   * Order matters: composerView is checked before the editor takes its editor view, and the
   * InputController is created after composerView because getContext reads it. clientType and
   * themeProvider are not null-checked, but setUp dereferences themeProvider at once.
   */
  public ComposerCore(
      ComposerClientType clientType,
      ComposerView composerView,
      Bindings hostBridge,
      ComposerHost hostCallbacks,
      ComposerEvents composerEvents,
      ThemeState themeProvider) {
    this.clientType = clientType;
    this.composerView = Preconditions.checkNotNull(composerView);
    this.editor = new EditorController(this, composerView.getEditorView());
    this.hostBridge = Preconditions.checkNotNull(hostBridge);
    this.hostCallbacks = Preconditions.checkNotNull(hostCallbacks);
    this.composerEvents = Preconditions.checkNotNull(composerEvents);
    this.inputController = new InputController(getContext(), inputListener);
    this.themeProvider = themeProvider;

    // Runs last because it touches the toolbar, editor, inputController and theme, which must all
    // be assigned.
    setUp();
  }

  /**
   * Returns null for any content that is not text, checklist, image or audio; addElements logs
   * such content and skips it.
   */
  private BaseElement createElement(NoteContent content) {
    BaseElement element = null;
    if (content instanceof TextContent) {
      element = TextElement.create(getContext());
    } else if (content instanceof ChecklistContent) {
      element = ChecklistElement.create(getContext());
    } else if (content instanceof ImageContent) {
      element = ImageBlock.create(getContext());
    } else if (content instanceof AudioContent) {
      element = AudioElement.create(getContext());
    }
    return element;
  }

  // SETUP

  private void setUp() {
    // Done label and dismiss listener are both null unless the client is NOWPAD.
    OptionSheet.OptionSheetBuilder builder =
        OptionSheet.newBuilder()
            .selectListener(toolSelectionListener)
            .title(getDoneLabel())
            .dismissListener(getDoneListener());
    // Only tools that ToolAvailability accepts for this context become items, in Tool declaration
    // order.
    for (Tool tool : Tool.values()) {
      if (ToolAvailability.isToolAvailable(getContext(), tool)) {
        builder.addItem(LabelItem.of(tool.name(), tool.getIconRes(), tool.getLabelRes()));
      }
    }
    toolbarConfig = builder.build();
    applyToolbarConfig();

    applyColorScheme();

    // Every theme change reapplies the scheme to the view, toolbar, editor and input controller.
    getThemeProvider()
        .addListener(
            () -> {
              applyColorScheme();
            });
  }

  // ACTIONS

  private void insertAudioElement() {
    // Editing is stopped before the new element is appended at the end.
    editor.stopEditing();
    editor.appendElement(AudioElement.create(getContext()));
  }

  private ChecklistElement addChecklistElement() {
    ChecklistElement checklistElement = ChecklistElement.create(getContext());
    editor.appendElement(checklistElement);
    // onInflate runs after the element is in the editor.
    checklistElement.onInflate();
    return checklistElement;
  }

  /**
   * Targets the focused element, or the first element if nothing has focus. Tries in order: add a
   * row to an idle checklist, turn selected text into a checklist, move focus into a checklist
   * just above a text element whose cursor is at its start, else append an empty checklist.
   */
  private void toggleChecklist() {
    BaseElement focusedElement = editor.getFocusedElement();
    if (focusedElement == null) {
      focusedElement = editor.getFirstElement();
    }
    // Checked before stopEditing because it depends on editor.isIdle().
    if (tryEnterChecklistFocus(focusedElement)) {
      return;
    }
    editor.stopEditing();

    if (tryCreateChecklistFromText(focusedElement)) {
      return;
    }
    if (tryMergeIntoChecklist(focusedElement)) {
      return;
    }
    addChecklistElement();
  }

  private void pickImage() {
    // With the flag on, the image picker opens through the input controller and its result goes to
    // onImagePicked; with it off, a message dialog is shown whose launcher is startActivity.
    if (FeatureFlags.isFeatureGammaEnabled()) {
      AnalyticsEvents.logPlusFeatureAccessed(getContext(), "composer-image-tool");
      startPicker(
          ImagePickerModule.getInstance(),
          null,
          (resultCode, data) -> {
            onImagePicked(resultCode, data);
          });
    } else {
      ModalLauncher.show(dialogFactory.createMessageDialog(), this::startActivity);
    }
  }

  private void captureScreenshot() {}

  private void toggleSketchMode() {
    // Toggles between input mode and stopped editing based on whether the editor is idle.
    if (editor.isIdle()) {
      editor.enterInputMode();
    } else {
      editor.stopEditing();
    }
  }

  // UI MODELS

  public ModalDialog createDialog() {
    // Dialogs carry the current color scheme; NOWPAD clients get the system-window flag, unlike
    // the overlay used for message and progress dialogs.
    ModalDialog dialog = new ModalDialog(getContext());
    dialog.setColorScheme(themeProvider.getColorScheme());
    if (getClientType() == ComposerClientType.NOWPAD) {
      // Show dialog even from a nowpad
      dialog.enableSystemWindow();
    }
    return dialog;
  }

  public ProgressDialog buildProgressDialog() {
    ProgressDialog dialog = new ProgressDialog(getContext());
    dialog.setColorScheme(themeProvider.getColorScheme());
    if (getClientType() == ComposerClientType.NOWPAD) {
      // Show dialog even from a nowpad
      dialog.applyOverlay();
    }
    return dialog;
  }

  // ACTION HELPERS

  private boolean tryMergeIntoChecklist(BaseElement element) {
    // No content is moved: when the text element's cursor is at its start and the element before
    // it is a checklist, only focus goes to that checklist's last row.
    if (TextElement.isTextElement(element)) {
      TextElement textElement = (TextElement) element;
      BaseElement previousElement = editor.getPreviousElement(element);
      if (ChecklistElement.isChecklistElement(previousElement) && textElement.isCursorAtStart()) {
        ChecklistElement checklistElement = (ChecklistElement) previousElement;
        checklistElement.focusLastRow();
        return true;
      }
    }
    return false;
  }

  private boolean tryEnterChecklistFocus(BaseElement element) {
    // Only an idle editor adds a row; otherwise toggleChecklist goes on to stop editing and try
    // the other cases.
    if (editor.isIdle() && ChecklistElement.isChecklistElement(element)) {
      ChecklistElement checklistElement = (ChecklistElement) element;
      checklistElement.addRow();
      return true;
    }
    return false;
  }

  private boolean tryCreateChecklistFromText(BaseElement element) {
    if (TextElement.isTextElement(element)) {
      TextElement textElement = (TextElement) element;
      // A whitespace-only selection trims to empty and returns false, so the caller falls through
      // to the next case.
      String text = textElement.getSelectedText().trim();
      if (!TextUtils.isEmpty(text)) {
        ChecklistContent content = ChecklistContent.fromText(text);
        // Text that yields no items still returns true, so toggleChecklist adds nothing and stops
        // here.
        if (!content.getItems().isEmpty()) {
          ChecklistElement checklistElement = addChecklistElement();
          checklistElement.bind(content);
          checklistElement.focusLastRow();
        }
        return true;
      }
    }
    return false;
  }

  /** Applies the tool options to the toolbar. */
  public void applyToolbarConfig() {
    ComposerToolbar toolbar = getToolbar();
    toolbar.setConfig(toolbarConfig);
  }

  /** Applies the current global color scheme to editor elements. */
  private void applyColorScheme() {
    // Reads the scheme once so all four targets receive the same value.
    UiColorScheme currentScheme = getThemeProvider().getColorScheme();
    composerView.setColorScheme(currentScheme);
    getToolbar().setColorScheme(currentScheme);
    editor.applyColorScheme(currentScheme);
    inputController.applyColorScheme(currentScheme);
  }

  // PUBLIC API

  /** Adds zero or more elements to the presenter. */
  public void addElements(List<NoteContent> contents) {
    // An element is created for each content even when it is later merged, so the new TextElement
    // is dropped in that case.
    Iterator<NoteContent> contentIterator = contents.iterator();
    while (contentIterator.hasNext()) {
      NoteContent content = contentIterator.next();
      BaseElement element = createElement(content);
      if (element == null) {
        CrashLog.log("Composer", "Failed to load content (" + content + "), skipping element");
        continue;
      }
      // Merging looks only at the first element. Example: [text A, image B, text C] on an empty
      // editor appends a text element bound to A, then the image, then appends C into that first
      // text element, not after the image.
      if (TextElement.isTextElement(editor.getFirstElement())
          && content instanceof TextContent) {
        // Automatically merge text elements
        TextElement textElement = (TextElement) editor.getFirstElement();
        textElement.appendContent((TextContent) content);
      } else {
        editor.appendElement(element);
        element.bind(content);
      }
    }
    // Appended at the end; on an editor left empty, for example after an empty list, this text
    // element becomes the first one.
    if (!TextElement.isTextElement(editor.getFirstElement())) {
      // Add a text element when the first element is not one
      editor.appendElement(TextElement.create(getContext()));
    }
  }

  /** Sets elements and starts editing. */
  public void setElements(List<NoteContent> contents) {
    // An empty list only makes the editor non-empty and does not enter input mode.
    if (contents.isEmpty()) {
      showEmptyState();
    } else {
      addElements(contents);
      editor.enterInputMode();
    }
  }

  public void showEmptyState() {
    editor.ensureNonEmpty();
  }

  /** Gets the content of all editor elements. */
  public List<NoteContent> getElements() {
    return editor.getElementsData();
  }

  /** Get client type. */
  public ComposerClientType getClientType() {
    return this.clientType;
  }

  /** Get theme state. */
  public ThemeState getThemeProvider() {
    return this.themeProvider;
  }

  /** Get current context. */
  public Context getContext() {
    return composerView.getContext();
  }

  /** Get current draft. */
  public String getDraftText() {
    return editor.getFocusedText();
  }

  /** Get current host. */
  public ComposerHost getSessionHost() {
    return this.hostCallbacks;
  }

  /** Tells the session that the note's content changed. */
  public void notifyContentChanged() {
    hostBridge.onDataChanged();
  }

  public DialogHost getDialogHost() {
    return dialogHost;
  }

  /** Get the dialog factory. */
  public DialogFactory getDialogFactory() {
    return this.dialogFactory;
  }

  /** Get toggle counter value by name. */
  public Integer getClaimant(String name) {
    // Returns null for a name never claimed or already released.
    return this.counters.get(name);
  }

  /** Resume input controller. */
  public void resumeSession() {
    this.inputController.resume();
  }

  public void focusEditor() {
    editor.addTextAtEnd();
  }

  public void clearAll() {
    // Input state is reset before counters and elements; the toolbar gets the tool sheet again and
    // the view's showModal receives null params.
    inputController.reset();

    counters.clear();
    editor.clearAll();
    applyToolbarConfig();

    composerView.showModal(null);
  }

  public void clearContent() {
    // Clears the editor selection, then cancels any open input screen.
    editor.resetSelection();
    inputController.cancel();
  }

  /** Focus editor. */
  public void clearSelection() {
    BaseElement focusedElement = editor.getFocusedElement();
    // With nothing focused, a text element is added at the end; otherwise the focused element is
    // inflated again.
    if (focusedElement == null) {
      editor.addTextAtEnd();
    } else {
      focusedElement.onInflate();
    }
  }

  public void pauseEditing() {
    this.editor.pauseEditing();
  }

  /** Sets a counter by key and passes it to the editor. */
  public void claim(String key, int value) {
    // put overwrites an earlier value for the same key; the editor is told of every claim,
    // including repeats.
    this.counters.put(key, value);
    this.editor.dispatchEvent(key, value);
  }

  public void showModal(SurfaceModalParams params) {
    // The flag is raised before the view shows the modal, so picks during display are already
    // blocked.
    modalVisible = true;
    composerView.showModal(params);
  }

  public void hideModal() {
    modalVisible = false;
    composerView.hideModal();
  }

  public void showBanner(PopoverBannerConfig spec) {
    hostBridge.showBanner(spec);
  }

  public void release(String key) {
    // The counter entry is removed before the editor is told, so isClaimed is false by then.
    this.counters.remove(key);
    this.editor.dispatchMessage(key);
  }

  public boolean isClaimed(String counterName) {
    return this.counters.containsKey(counterName);
  }

  public boolean hasPendingResult(int requestCode) {
    // Looks only at activity requests; isRequestPending also covers permission requests.
    return this.pendingActivityCallbacks.get(requestCode) != null;
  }

  public void removeActivityResult(int requestCode) {
    this.pendingActivityCallbacks.remove(requestCode);
  }

  public void onPause() {
    inputController.onPause();
  }

  public void onBackPressed() {
    // The input controller gets the press when it claims it; otherwise the composer is closed.
    if (!inputController.consumesBackPress()) {
      hostBridge.closeComposer();
    } else {
      inputController.handleBackPress();
    }
  }

  private static void ignoreActivityResult(int resultCode, Intent intent) {
    // No op, nothing to do
  }

  private void onDoneClicked(View source) {
    // The done button is ignored while a modal is open
    if (!modalVisible) {
      hostBridge.closeComposer();
    }
  }

  private void onImagePicked(int resultCode, Bundle bundle) {
    // A result code of 0 or a missing bundle adds nothing; otherwise editing stops, the image
    // block is appended, and then the asset id read from "assetId" is set on it.
    if (resultCode != 0 && bundle != null) {
      ImageBlock imageBlock = ImageBlock.create(getContext());
      editor.stopEditing();
      editor.appendElement(imageBlock);
      String assetId = bundle.getString("assetId");
      imageBlock.setAssetByName(assetId);
    }
  }

  // PUBLIC INTERNAL API

  public View.OnClickListener getDoneListener() {
    // Only NOWPAD clients get a done action.
    return getClientType() == ComposerClientType.NOWPAD ? this::onDoneClicked : null;
  }

  public String getDoneLabel() {
    return getClientType() == ComposerClientType.NOWPAD ? getContext().getString(R.string.button_done) : null;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The entry is removed before its listener runs, so each callback fires at most once; unknown
    // codes are ignored.
    ActivityResultListener listener = this.pendingActivityCallbacks.get(requestCode);
    this.pendingActivityCallbacks.remove(requestCode);
    if (listener != null) {
      listener.onActivityResult(resultCode, data);
    }
  }

  @Override
  public int request(PermissionResultListener resultListener, String[] permissions) {
    // The code is consumed even when a null listener makes checkNotNull throw before anything is
    // stored; onRequestPermissionsResult later finds the listener by this code.
    int requestCode = nextRequestCode++;
    pendingPermissionCallbacks.put(requestCode, Preconditions.checkNotNull(resultListener));
    hostBridge.onPermissionsResult(requestCode, permissions);
    return requestCode;
  }

  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Same pattern as activity results: remove first, then invoke, ignoring codes with no stored
    // listener.
    PermissionResultListener callback = pendingPermissionCallbacks.get(requestCode);
    pendingPermissionCallbacks.remove(requestCode);
    if (callback != null) {
      callback.onResult(requestCode, permissions, grantResults);
    }
  }

  public int startActivityForResult(Intent intent, ActivityResultListener resultListener) {
    // The listener must be non-null; the host receives the intent with the new code, and
    // onActivityResult later finds the listener by it.
    int requestCode = nextRequestCode++;
    pendingActivityCallbacks.put(requestCode, Preconditions.checkNotNull(resultListener));
    hostBridge.startIntentForResult(intent, requestCode);
    return requestCode;
  }

  /** True while a permission or activity request with this code waits for its result here. */
  public boolean isRequestPending(int requestCode) {
    return pendingActivityCallbacks.get(requestCode) != null
        || pendingPermissionCallbacks.get(requestCode) != null;
  }

  public void startActivity(Intent intent) {
    // A no-op callback is registered so the result is still consumed and its entry removed when it
    // arrives.
    startActivityForResult(intent, (resultCode, data) -> ignoreActivityResult(resultCode, data));
  }

  public void startPicker(ScreenModule module, Bundle args, ScreenModule.PickerCallback callback) {
    // Opening screens goes through the input controller, which calls suspendEditor and
    // onModalStateChanged on the listener above.
    this.inputController.openScreen(module, args, callback);
  }

  public ComposerEvents getComposerEvents() {
    return this.composerEvents;
  }

  public ComposerToolbar getToolbar() {
    return this.composerView.getToolbar();
  }

  public ComposerView getComposerView() {
    return composerView;
  }

  /** Allows the composer to communicate with its host. */
  public interface ComposerHost {
    /** Tells the host that the note's content changed. */
    void onContentChanged();

    /** Removes the asset with the given id from the store. */
    void removeAsset(String id);

    /** Attaches asset given channel, name, and callback. */
    void attachAsset(AssetType channel, String name, ResultCallback callback);

    /** Get the asset repository. */
    AssetManager getRepository();
  }
}

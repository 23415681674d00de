/*
 * Walks the user through moving notes from the legacy store into the app, one screen (Step) at a
 * time, on top of ContentSwitchActivity. onCreate checks for legacy data in the background and
 * picks the first screen. Moving to PROCESSING starts runMigration, which reports progress through
 * an emitter as (Flag, data) pairs. onMigrationEvent turns each pair into text updates or a move
 * to the next Step. showStep runs dispatchState's side effects before drawing each screen's
 * layout, and the migrator, the offerUpgrade choice and the PreferenceKeys.legacyState value carry
 * state between screens and repeat runs.
 */
package com.selrovia.writenow.legacy.migration;

import app.support.FeedbackSender;

import app.util.TextViewUtils;

import app.ui.util.DimensionUtils;

import app.telemetry.AnalyticsEvents;

import app.ui.ContentSwitchActivity;

import app.graphics.ColorIconUtils;

import app.legacy.LegacyCrypto;
import app.legacy.LegacyDatabase;

import model.ContentItem;
import model.LogEntry;

import app.overlay2.OverlayPermissionUtil;

import app.permissions.PermissionUtils;

import tasks.AsyncTask;
import tasks.DisposableBag;

import preferences.PrefsStore;
import preferences.PreferenceKeys;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.TextInputPanel;

import app.ui.helpers.Clipboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import tasks.Emitter;

public class LegacyMigratorActivity extends ContentSwitchActivity {

  /**
   * From API 33 no storage permissions are requested at all; below it both read and write external
   * storage are asked for.
   */
  private static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33 ? new String[0]
      : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE };

  /**
   * Screens of the flow; the current one is read back with getCurrentData() and cast to Step in
   * the back handler.
   */
  enum Step {
    INTRO,
    INTRO_MANUAL,
    INTRO_RERUN,
    PROCESSING,
    OFFER_ENCRYPTION_UPGRADE,
    FINISHED,
    FINISHED_WITH_FAILURES,
    ERROR
  }

  /**
   * Events emitted by runMigration, plus PROCESS_FROM_BEGINNING and ENCRYPTION_UPGRADE_OFFERED,
   * which are also passed as PROCESSING step data to choose where runMigration starts.
   */
  private enum Flag {
    PROCESS_FROM_BEGINNING,
    NOTHING_TO_MIGRATE,
    SHOULD_OFFER_ENCRYPTION_UPGRADE,
    PROGRESS_COLLECTING,
    PROGRESS_IMPORTING,
    ENCRYPTION_UPGRADE_OFFERED,
    SUCCESS,
    FINISHED_WITH_FAILURES,
    ERROR
  }

  // Optional extra that indicates we should offer the nowpad overlay when done
  private static final String EXTRA_OFFER_NOWPAD = "offer_nowpad_when_finished";

  private LegacyMigrator migrator;
  /**
   * Read by runMigration to decide whether prepareEncryptionUpgrade() runs; set only by the rerun
   * screen's yes/no prompt, so the first run always prepares the upgrade.
   */
  private boolean offerUpgrade = true;
  /**
   * Holds the message from the report form and is handed back to the form on the next
   * call.
   */
  private String lastReportMessage;

  private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      // Steps not listed below (PROCESSING, OFFER_ENCRYPTION_UPGRADE, FINISHED_WITH_FAILURES)
      // swallow the back press, so the user can't leave mid-import or from those screens by
      // pressing back.
      Step step = (Step) LegacyMigratorActivity.this.getCurrentData();
      if (step != null) {
        switch (step) {
          case INTRO:
            launchCancelConfirm(LegacyMigratorActivity.this);
            return;
          case INTRO_MANUAL:
          case FINISHED:
          case ERROR:
          case INTRO_RERUN:
            finish();
            return;
          default:
            return;
        }
      }
      // With no current step the callback disables itself before re-dispatching, so the dispatcher
      // falls through to the default back behaviour instead of calling this handler again, then
      // re-enables it.
      setEnabled(false);
      getOnBackPressedDispatcher().onBackPressed();
      setEnabled(true);
    }
  };
  /**
   * Owns the async tasks started here; disposed in onDestroy so their results stop arriving after
   * the activity is gone.
   */
  private final DisposableBag subscriptions = new DisposableBag();

  public static Intent createIntent(Context context, boolean offerNowpadWhenFinished) {
    return new Intent(context, LegacyMigratorActivity.class)
        .putExtra(EXTRA_OFFER_NOWPAD, offerNowpadWhenFinished);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // hasLegacyData is queried through AsyncTask, and its answer picks the first screen through
    // handleMigrationCheckResult.
    AsyncTask.fromSupplier(this::queryMigrationNeeded)
        .onResult(this::handleMigrationCheckResult)
        .bindTo(subscriptions);
    migrator = LegacyMigrator.create(getApplicationContext());
    getOnBackPressedDispatcher().addCallback(this, backPressCallback);
  }

  @Override
  protected void onDestroy() {
    subscriptions.dispose();
    super.onDestroy();
  }

  private Boolean queryMigrationNeeded() {
    return LegacyDatabase.databaseExists(getApplicationContext());
  }

  /**
   * Existing legacy data leads to INTRO, or to INTRO_RERUN when a previous run left a locked state
   * value; no legacy data leads to INTRO_MANUAL.
   */
  private void handleMigrationCheckResult(Boolean migrationNeeded) {
    if (migrationNeeded) {
      if (isStorageLocked()) {
        switchTo(Step.INTRO_RERUN);
      } else {
        switchTo(Step.INTRO);
      }
    } else {
      switchTo(Step.INTRO_MANUAL);
    }
  }

  private boolean isStorageLocked() {
    // This class writes 4 when processing starts, 5 on a clean finish and 6 on error or failures;
    // any of 5, 6 or 7 counts as a previous run.
    int state = PrefsStore.getInt(getApplicationContext(), PreferenceKeys.legacyState);
    return state == 5 || state == 6 || state == 7;
  }

  private void showIntroLayout() {
    showViews(headerImage, titleView, subtitleView, messageView, primaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_store);
    titleView.setText(R.string.migration_instructions_title);
    subtitleView.setText(R.string.migration_intro);
    messageView.setText(R.string.migration_instructions_description);
    primaryButton.setText(R.string.button_next);
    // Next opens the key recovery dialog, and the migration itself only starts from that dialog.
    primaryButton.setOnClickListener(this::onIntroNextClicked);
  }

  private void onIntroNextClicked(View v) {
    showKeyRecoveryDialog();
  }

  private void showManualIntroLayout() {
    showViews(headerImage, titleView, subtitleView, primaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_done);
    titleView.setText(R.string.manual_migration_instructions_title);
    subtitleView.setText(R.string.manual_migration_instructions_description);
    primaryButton.setText(R.string.button_close);
    primaryButton.setOnClickListener(this::onDoneClicked);
  }

  private void onDoneClicked(View v) {
    finishOrOfferNowpad();
  }

  private void showIntroRerunLayout() {
    showViews(headerImage, titleView, subtitleView, messageView, primaryButton,
        secondaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_done);
    titleView.setText(R.string.migration_rerun_title);
    subtitleView.setText(R.string.migration_rerun_description);
    messageView.setText(R.string.migration_rerun_instructions);
    primaryButton.setText(R.string.migration_rerun_again_button);
    // Rerunning first asks whether to prepare the encryption upgrade, which sets offerUpgrade
    // before the permission check.
    primaryButton.setOnClickListener(this::promptEncryptionUpgrade);
    secondaryButton.setText(R.string.button_close);
    secondaryButton.setOnClickListener(this::onCloseClicked);
  }

  private void showProcessingLayout() {
    showViews(headerImage, titleView, subtitleView, messageView);
    headerImage.setImageResource(R.drawable.ic_migration_done);
  }

  private void showErrorLayout() {
    showViews(titleView, subtitleView, contentFrame, messageView, primaryButton,
        secondaryButton);
    titleView.setText(R.string.migration_error_title);
    subtitleView.setText(R.string.migration_error_description);
    // The support line is built by getSupportMessage; the primary button's click listener is set
    // earlier by showErrorState, which dispatchState runs before this layout.
    messageView.setText(getSupportMessage());
    primaryButton.setText(R.string.migration_error_method);
    secondaryButton.setText(R.string.button_close);
    secondaryButton.setOnClickListener(this::onSkipMigration);
    TextViewUtils.addLinks(messageView, Linkify.EMAIL_ADDRESSES);
  }

  private void onSkipMigration(View v) {
    DialogHelper.showDialogWithCallback(this, R.string.legacy_migration_skip_confirm_title,
        R.string.legacy_migration_skip_confirm_message, R.string.button_yes,
        this::closeAfterConfirm);
  }

  private void closeAfterConfirm(MessageDialog messageDialog) {
    finish();
  }

  private void showFailuresLayout() {
    showViews(headerImage, titleView, subtitleView, contentFrame, messageView,
        primaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_warning);
    titleView.setText(R.string.migration_failed_title);
    subtitleView.setText(R.string.migration_failed_description);
    messageView.setText(R.string.migration_failed_instructions);
    primaryButton.setText(R.string.button_ok);
    primaryButton.setOnClickListener(this::onFinishClicked);
  }

  private void showFinishedLayout(Object noteCount) {
    showViews(headerImage, titleView, subtitleView, primaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_warning);
    titleView.setText(R.string.migration_success_title);
    // Only an Integer equal to 0, as sent for NOTHING_TO_MIGRATE, selects the empty-result text;
    // any other value, null included, gets the normal description.
    boolean emptyResult = noteCount instanceof Integer
        && ((int) noteCount) == 0;
    subtitleView.setText(
        emptyResult ? R.string.migration_success_empty : R.string.migration_success_description);
    primaryButton.setText(R.string.button_ok);
    primaryButton.setOnClickListener(this::onFinishedOkClicked);
  }

  private void onFinishedOkClicked(View view) {
    finishOrOfferNowpad();
  }

  private void onFinishClicked(View view) {
    finishOrOfferNowpad();
  }

  private static void launchCancelConfirm(LegacyMigratorActivity activity) {
    activity.showCancelConfirmation();
  }

  private void showCancelConfirmation() {
    DialogHelper.showDialogWithListeners(this, R.string.migration_cancel_title,
        R.string.migration_cancel_message, R.string.intro_confirm_skip_button,
        this::onCancelConfirmed, R.string.button_no, null);
  }

  /**
   * Declining the upgrade from the offer screen still goes to onUpgradeConfirmed, so the import
   * continues with whichever notes are unlocked.
   */
  private void onCancelClicked(View v) {
    DialogHelper.showDialogWithListeners(this, R.string.encryption_upgrade_skip_title,
        R.string.encryption_upgrade_skip_message, R.string.intro_skip_button, this::onUpgradeConfirmed,
        R.string.button_cancel, null);
  }

  private void onCloseClicked(View view) {
    finish();
  }

  private void onCancelConfirmed(MessageDialog messageDialog) {
    finish();
  }

  private void showEncryptionStateList(Object noteList) {
    // The data must be the note list sent with SHOULD_OFFER_ENCRYPTION_UPGRADE; anything else
    // throws IllegalArgumentException.
    Preconditions.checkArgument(noteList instanceof List);
    RecyclerView recyclerView = createNotesList();
    LegacyMigratorNotesListAdapter legacyMigratorNotesListAdapter = new LegacyMigratorNotesListAdapter(
        getApplicationContext(), LegacyMigratorNotesListAdapter.RenderMode.ENCRYPTION_STATE);
    //noinspection unchecked
    legacyMigratorNotesListAdapter.addNotes((List<LogEntry>) noteList);
    legacyMigratorNotesListAdapter.setListener(
        note -> onNoteSelected(legacyMigratorNotesListAdapter, note));
    recyclerView.setAdapter(legacyMigratorNotesListAdapter);
    // Sets the message line to the count label; the offer layout drawn next leaves messageView
    // alone, so the count stays visible.
    updateNoteCountLabel();
  }

  private void onNoteSelected(RecyclerView.Adapter<?> adapter, LogEntry note) {
    promptNotePassword(note, adapter);
  }

  private void promptNotePassword(LogEntry note, RecyclerView.Adapter<?> adapter) {
    // Unencrypted notes and notes that already hold a password need no prompt, so tapping them
    // does nothing.
    if (!note.isEncrypted() || !TextUtils.isEmpty(note.getPassword())) {
      // No password prompt necessary
      return;
    }
    TextInputPanel inputPanel = TextInputPanel.createPassword(getString(R.string.enter_password));
    MessageDialog dialog = new MessageDialog(this);
    dialog.setTitle(note.getTitle());
    dialog.setMessageResId(R.string.migration_enter_password);
    // Keeps the dialog open on OK so a wrong password can be retried; both success and Cancel
    // dismiss it explicitly.
    dialog.setDismissOnButton(false);
    dialog.setPositiveButton(R.string.button_ok,
        (clickedDialog) -> onPasswordSubmitted(note, dialog, inputPanel, adapter, clickedDialog));
    dialog.setNegativeButton(R.string.button_cancel, (clickedDialog) -> dialog.dismiss());
    dialog.addContent(inputPanel);
    dialog.show();
    // Any edit clears the red warning icon left by a failed attempt.
    inputPanel.getInputView().addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        TextInputPanel.setTrailingDrawable(inputPanel, null);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    // The keyboard submit action takes the same path as the OK button.
    TextInputPanel.setSubmitAction(inputPanel,
        text -> onPasswordEntered(note, dialog, inputPanel, adapter, text));
  }

  private void onPasswordSubmitted(LogEntry note, MessageDialog dialog,
      TextInputPanel inputPanel, RecyclerView.Adapter<?> adapter, MessageDialog clickedDialog) {
    submitPassword(note, dialog, inputPanel, adapter);
  }

  private void onPasswordEntered(LogEntry note, MessageDialog dialog,
      TextInputPanel inputPanel, RecyclerView.Adapter<?> adapter, String text) {
    submitPassword(note, dialog, inputPanel, adapter);
  }

  private void submitPassword(LogEntry note, MessageDialog dialog,
      TextInputPanel inputPanel, RecyclerView.Adapter<?> adapter) {
    // The typed text is checked against the note's stored SHA-1 hash; only a match unlocks the
    // note and closes the dialog.
    if (note.isEncrypted()) {
      String password = inputPanel.getInputText();
      if (LegacyCrypto.matchesSha1(note.getPasswordHash(), password)) {
        note.setPassword(password);
        dialog.dismiss();
      } else {
        // On a mismatch the field gets a red warning icon and its text is selected so the next
        // keystroke replaces it.
        TextInputPanel.setTrailingDrawable(inputPanel,
            ColorIconUtils.tint(getResources(), Icon.inputField(Icon.WARNING), UiColor.RED));
        inputPanel.getInputView().selectAll();
      }
    } else {
      dialog.dismiss();
    }

    // Runs after every attempt so the row and the count label show the note's current state.
    adapter.notifyDataSetChanged();
    updateNoteCountLabel();
  }

  private void updateNoteCountLabel() {
    List<LogEntry> notes = migrator.getEncryptedNotes();
    // First number is notes with a password set, second is all notes; with no list yet both are 0,
    // e.g. 2 of 5 notes holding passwords gives (2, 5).
    messageView.setText(getString(R.string.legacy_notes_for_migration,
        countNotesWithPassword(notes), notes == null ? 0 : notes.size()));
  }

  private void showKeyRecoveryDialog() {
    CheckBoxItem checkBoxItem = CheckBoxItem.create(getString(R.string.migration_key_recovery_confirmation));
    DialogHelper.showDialogWithContents(this, R.string.migration_key_recovery_title,
        R.string.migration_key_recovery_message, R.string.button_next,
        dialog -> onKeyRecoveryNextClicked(checkBoxItem, dialog), checkBoxItem)
        .setDismissOnButton(false);
  }

  /**
   * Counts notes whose password is non-empty; for example passwords ["a",
   * "", null] give 1.
   */
  private static int countNotesWithPassword(List<LogEntry> notes) {
    if (notes == null) return 0;
    int count = 0;
    for (int i = 0; i < notes.size(); i++) {
      if (!TextUtils.isEmpty(notes.get(i).getPassword())) {
        count++;
      }
    }
    return count;
  }

  private void onKeyRecoveryNextClicked(CheckBoxItem checkBoxItem, MessageDialog dialog) {
    // Until the confirmation box is checked, Next does nothing.
    if (checkBoxItem.isChecked()) {
      startMigrationIfPermitted();
      dialog.dismiss();
    }
  }

  private void startMigrationIfPermitted() {
    // A false return starts processing at once; otherwise the user's answer arrives in
    // onRequestPermissionsResult under request code 9432.
    if (!PermissionUtils.requestMissingFromActivity(this, 9432, STORAGE_PERMISSIONS)) {
      primaryButton.setEnabled(false);
      switchToWithData(Step.PROCESSING, Flag.PROCESS_FROM_BEGINNING);
    }
  }

  private void onUpgradeConfirmed(MessageDialog messageDialog) {
    switchToWithData(Step.PROCESSING, Flag.ENCRYPTION_UPGRADE_OFFERED);
  }

  private void onUpgradeAccepted(View v) {
    // Disable button after clicked
    primaryButton.setEnabled(false);
    // ENCRYPTION_UPGRADE_OFFERED makes runMigration skip collection and import the
    // already-collected notes.
    switchToWithData(Step.PROCESSING, Flag.ENCRYPTION_UPGRADE_OFFERED);
  }

  private void promptEncryptionUpgrade(View v) {
    DialogHelper.showDialogWithListeners(this, R.string.legacy_migration_offer_upgrade_prompt_title,
        R.string.legacy_migration_offer_upgrade_prompt_text, R.string.intro_confirm_skip_button,
        this::onEncryptUpgradeAccepted, R.string.button_no, this::onEncryptUpgradeDeclined);
  }

  private void onEncryptUpgradeAccepted(MessageDialog dialog) {
    offerUpgrade = true;
    startMigrationIfPermitted();
  }

  private void onEncryptUpgradeDeclined(MessageDialog dialog) {
    offerUpgrade = false;
    startMigrationIfPermitted();
  }

  private void showEncryptionUpgradeOffer(Object note) {
    showViews(headerImage, titleView, subtitleView, contentFrame, messageView,
        primaryButton, secondaryButton);
    headerImage.setImageResource(R.drawable.ic_migration_done);
    titleView.setText(R.string.offer_encryption_upgrade_title);
    subtitleView.setText(R.string.offer_encryption_upgrade_description);
    primaryButton.setText(R.string.button_next);
    primaryButton.setOnClickListener(this::onUpgradeAccepted);
    secondaryButton.setText(R.string.migration_cancel_button);
    secondaryButton.setOnClickListener(this::onCancelClicked);
  }

  /// ERROR STATES ///

  private void showFailuresList(Object failRefs) {
    // Records state 6 so a later launch opens the rerun screen.
    PrefsStore.edit(getApplicationContext()).putInt(PreferenceKeys.legacyState, 6).apply();
    Preconditions.checkArgument(failRefs instanceof List);
    ImmutableList.Builder failedRefs = ImmutableList.builder();
    //noinspection unchecked
    for (Pair<ContentItem, ?> pairs : (List<Pair<ContentItem, ?>>) failRefs) {
      // Failed refs have the tree node as key; only notes are listed
      if (!pairs.first.isFolder()) {
        failedRefs.add(pairs.first.getNote());
      }
    }
    RecyclerView recyclerView = createNotesList();
    LegacyMigratorNotesListAdapter legacyMigratorNotesListAdapter = new LegacyMigratorNotesListAdapter(
        getApplicationContext(), LegacyMigratorNotesListAdapter.RenderMode.MIGRATION_FAILURES);
    legacyMigratorNotesListAdapter.addNotes(failedRefs.build());
    recyclerView.setAdapter(legacyMigratorNotesListAdapter);
  }

  private RecyclerView createNotesList() {
    // Each call builds a new list and replaces whatever the content frame held, so switching
    // screens never stacks lists.
    RecyclerView recyclerView = new RecyclerView(getApplicationContext());
    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // With clipping off, rows scroll through the top padding rather than being cut at it.
    recyclerView.setClipToPadding(false);
    recyclerView.setPadding(0,
        DimensionUtils.getDimenPixelSize(getApplicationContext(), R.dimen.overlay_closebutton_padding), 0, 0);
    contentFrame.removeAllViews();
    contentFrame.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return recyclerView;
  }

  private void onSendReportClicked(String errorMessage, View view) {
    showReportForm(errorMessage);
  }

  private void showReportForm(String exceptionString) {
    FeedbackSender.showFeedbackForm(this, R.string.create_password_title,
        R.string.create_password_description, R.string.create_password_note, R.string.button_send,
        lastReportMessage, true, (email, message) -> onReportSubmitted(exceptionString, email, message));
  }

  private void onReportSubmitted(String exceptionString, String email, String message) {
    // Only the message is kept for the next form.
    lastReportMessage = message;
    sendErrorReport(email, message, exceptionString);
  }

  private void sendErrorReport(String email, String comments, final String errorText) {
    // The button stays disabled while the report is sending and is re-enabled only on failure.
    primaryButton.setEnabled(false);
    messageView.setText(R.string.message_sending_report);
    // Sends the report with the form's two values, a fixed source label and the stack trace text
    // built by showErrorState.
    FeedbackSender.sendErrorReport(this, email, comments, "Legacy Migrator", errorText,
        new FeedbackSender.SendResultCallback() {
          @Override
          public void onSuccess() {
            messageView.setText(R.string.message_report_sent);
            // After success the activity finishes once the user dismisses the confirmation.
            DialogHelper.showDialogWithCallback(LegacyMigratorActivity.this,
                R.string.migration_report_sent_title, R.string.message_report_sent, R.string.button_ok,
                this::finishAfterConfirm);
          }

          @Override
          public void onFailure() {
            // On failure the support text comes back so the user can still reach support by hand.
            messageView.setText(getSupportMessage());
            primaryButton.setEnabled(true);
            DialogHelper.showDialog(LegacyMigratorActivity.this,
                R.string.migration_report_transmit_failed_title, R.string.migration_report_transmit_failed,
                R.string.button_got_it);
          }

          private void finishAfterConfirm(MessageDialog messageDialog) {
            finish();
          }
        });
  }

  private String getSupportMessage() {
    // Fills the support contact into the support string shown on the error screen and after a
    // failed report.
    return getString(R.string.notepad_migration_support, "contact@company.example");
  }

  private void showErrorState(Object exception) {
    // Records state 6 so a later launch opens the rerun screen rather than the first intro.
    PrefsStore.edit(getApplicationContext()).putInt(PreferenceKeys.legacyState, 6).apply();
    // The ERROR step's data must be the caught exception; anything else throws
    // IllegalArgumentException.
    Preconditions.checkArgument(exception instanceof Exception);
    final String debug = stackTraceOf((Exception) exception);
    UiTextView textView = new UiTextView(getApplicationContext());
    textView.setTextAppearance(getApplicationContext(),
        R.style.TextAppearance_AppTheme_CondensedBody1);
    textView.setText(debug);
    // Tapping the trace copies it to the clipboard and shows a short toast.
    textView.setOnClickListener(view -> copyErrorText(textView, view));
    // Make email button active
    primaryButton.setOnClickListener(v -> onSendReportClicked(debug, v));
    ScrollView scrollView = new ScrollView(getApplicationContext());
    scrollView.addView(textView);
    contentFrame.removeAllViews();
    contentFrame.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // The same trace is logged to Crashlytics.
    FirebaseCrashlytics.getInstance().log(debug);
    FirebaseCrashlytics.getInstance().sendUnsentReports();
  }

  private void copyErrorText(UiTextView textView, View view) {
    Clipboard.copyText(getApplicationContext(), textView.getText().toString());
    Toast.makeText(getApplicationContext(), R.string.notepad_migration_message_copied,
        Toast.LENGTH_SHORT).show();
  }

  private static String stackTraceOf(Exception exception) {
    StringWriter out = new StringWriter();
    exception.printStackTrace(new PrintWriter(out));
    // Message first, then the full printed trace; a null message comes out as the text "null"
    // through string concatenation.
    return exception.getMessage() + out;
  }

  private void recordSuccessStats() {
    PrefsStore.edit(getApplicationContext()).putInt(PreferenceKeys.legacyState, 5).apply();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A single denied permission leaves the screen where it was; an empty grantResults array
    // passes the loop and also starts processing.
    if (requestCode == 9432) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          // Stop if any of these were not granted
          return;
        }
      }
      switchToWithData(Step.PROCESSING, Flag.PROCESS_FROM_BEGINNING);
    }
  }

  private void runMigration(Object flag, Emitter<Pair<Flag, Object>> emitter) {
    try {
      // Only a fresh run collects notes; a run with ENCRYPTION_UPGRADE_OFFERED goes straight to
      // importing the notes collected earlier.
      if (flag == Flag.PROCESS_FROM_BEGINNING) {
        // State 4 is written before any work, so an interrupted run still leaves a value behind
        // for the next launch.
        PrefsStore.edit(getApplicationContext()).putInt(PreferenceKeys.legacyState, 0x4).apply();
        emitter.onNext(flagOnly(Flag.PROGRESS_COLLECTING));
        // We have storage permissions now, so get started:
        migrator.reset();
        migrator.loadLegacyNotes();
        // A fixed one-second pause on the collecting screen before any result is reported.
        sleepQuietly(1000);

        if (!migrator.hasNotesToMigrate()) {
          emitter.onNext(flagOnly(Flag.NOTHING_TO_MIGRATE));
          // No later run follows this result, so the data manager is closed and the emitter
          // completed here before returning.
          migrator.closeNotesDatabase();
          emitter.onComplete();
          return;
        }
        // If we have encrypted files, let user choose the ones to upgrade
        if (offerUpgrade && migrator.hasEncryptedNotes()) {
          // The note list goes to the offer screen, where the user unlocks notes before importing
          // continues in a second run.
          emitter.onNext(newStateEvent(Flag.SHOULD_OFFER_ENCRYPTION_UPGRADE,
              migrator.getEncryptedNotes()));
          return;
        }

      }

      // The import starts at 0 of N before the first note is handled.
      emitter.onNext(newStateEvent(Flag.PROGRESS_IMPORTING, new int[] { 0, migrator.getTotalNodes() }));

      // For 3 notes the screen then shows 1 of 3, 2 of 3 and 3 of 3, each after a 100 ms pause in
      // emitImportProgress.
      migrator.migrateNotes((imported, total) -> emitImportProgress(emitter, imported, total));
      migrator.migrateSettings();

      // Logs the note count, the failure count (0 when there are none) and the number of notes
      // holding a password.
      AnalyticsEvents.logLegacyMigration(getApplicationContext(), migrator.getTotalNodes(),
          migrator.hasFailedNotes() ? migrator.getFailedNotes().size() : 0,
          countNotesWithPassword(migrator.getEncryptedNotes()));

      if (migrator.hasFailedNotes()) {
        emitter.onNext(newStateEvent(Flag.FINISHED_WITH_FAILURES,
            migrator.getFailedNotes()));
      } else {
        emitter.onNext(flagOnly(Flag.SUCCESS));
      }
    } catch (Exception e) {
      // Any exception in collecting or importing becomes an ERROR event carrying the exception,
      // and close() and onComplete() still run afterwards.
      emitter.onNext(newStateEvent(Flag.ERROR, e));
    }
    migrator.closeNotesDatabase();
    emitter.onComplete();
  }

  private void emitImportProgress(Emitter<Pair<Flag, Object>> emitter, int imported, int total) {
    sleepQuietly(100);
    emitter.onNext(newStateEvent(Flag.PROGRESS_IMPORTING, new int[] { imported, total }));
  }

  private void sleepQuietly(long millis) {
    try {
      // An interrupt just ends the pause early; the interrupt is swallowed rather than passed on.
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Progress flags only change text on the PROCESSING screen; result flags move to a new Step and
   * pass their data on.
   */
  private void onMigrationEvent(Pair<Flag, Object> event) {
    switch (event.first) {
      case SUCCESS:
        switchTo(Step.FINISHED);
        break;
      case ERROR:
        switchToWithData(Step.ERROR, event.second);
        break;
      case SHOULD_OFFER_ENCRYPTION_UPGRADE:
        switchToWithData(Step.OFFER_ENCRYPTION_UPGRADE, event.second);
        break;
      case FINISHED_WITH_FAILURES:
        switchToWithData(Step.FINISHED_WITH_FAILURES, event.second);
        break;
      case PROGRESS_IMPORTING:
        titleView.setText(R.string.importing_notepad_notes_title);
        subtitleView.setText(R.string.importing_notepad_notes_message);
        // The data is always a two-element array {imported, total} from runMigration or
        // emitImportProgress.
        int[] progress = (int[]) event.second;
        messageView.setText(getString(R.string.import_note_of_notes, progress[0], progress[1]));
        break;
      case PROGRESS_COLLECTING:
        titleView.setText(R.string.collecting_notepad_notes_title);
        subtitleView.setText(R.string.collecting_notepad_notes_message);
        messageView.setText("");
        break;
      case NOTHING_TO_MIGRATE:
        // The Integer 0 makes the finished screen show its empty-result text.
        switchToWithData(Step.FINISHED, 0);
        break;
      default:
        break;
    }
  }

  @Override
  public void onSwapped(Object data, Object extra) {
    // The first argument is cast to Step and the second is passed as that step's data.
    Step step = (Step) data;
    showStep(step, extra);
  }

  public void showStep(Step step, Object stepData) {
    // Side effects run before the layout: the content frame, button listeners and message text set
    // here are kept by the layouts that follow.
    dispatchState(step, stepData);
    switch (step) {
      case INTRO:
        showIntroLayout();
        break;
      case INTRO_MANUAL:
        showManualIntroLayout();
        break;
      case INTRO_RERUN:
        showIntroRerunLayout();
        break;
      case PROCESSING:
        showProcessingLayout();
        break;
      case ERROR:
        showErrorLayout();
        break;
      case FINISHED:
        showFinishedLayout(stepData);
        break;
      case FINISHED_WITH_FAILURES:
        showFailuresLayout();
        break;
      case OFFER_ENCRYPTION_UPGRADE:
        showEncryptionUpgradeOffer(stepData);
        break;
      default:
        break;
    }
  }

  /**
   * Steps without a case here only change the layout.
   */
  private void dispatchState(Step step, Object o) {
    // Dispatch state information to subsystems
    switch (step) {
      case PROCESSING:
        startProcessing(o);
        break;
      case ERROR:
        showErrorState(o);
        break;
      case FINISHED:
        recordSuccessStats();
        break;
      case OFFER_ENCRYPTION_UPGRADE:
        showEncryptionStateList(o);
        break;
      case FINISHED_WITH_FAILURES:
        showFailuresList(o);
        break;
    }
  }

  private void startProcessing(Object data) {
    // The data is the Flag given with PROCESSING, which tells runMigration where to start; each
    // emitted pair goes to onMigrationEvent.
    AsyncTask.<Pair<Flag, Object>>fromEmitter(emitter -> runMigration(data, emitter))
        .onResult(this::onMigrationEvent)
        .bindTo(subscriptions);
  }

  private static Pair<Flag, Object> flagOnly(Flag flag) {
    return newStateEvent(flag, null);
  }

  private static Pair<Flag, Object> newStateEvent(Flag flag, Object data) {
    return new Pair<>(flag, data);
  }

  private void finishOrOfferNowpad() {
    // If the caller asked for it, offer enabling the overlay when it isn't permitted yet
    if (getIntent().getBooleanExtra(EXTRA_OFFER_NOWPAD, false)
        && PrefsStore.getBoolean(getApplicationContext(), PreferenceKeys.nowpadEnabled)
        && !OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
      DialogHelper.showDialogWithListeners(this, R.string.nowpad_prompt_title,
          R.string.nowpad_intro_body, R.string.button_yes, this::openNowpadThenFinish,
          R.string.button_not_now, this::finishWithoutNowpad);
    } else {
      finish();
    }
  }

  private void openNowpadThenFinish(MessageDialog messageDialog) {
    // Opens the overlay permission settings and finishes right away, so the user does not come
    // back to this screen.
    startActivity(
        OverlayPermissionUtil.createOverlaySettingsIntent(getApplicationContext()));
    finish();
  }

  private void finishWithoutNowpad(MessageDialog messageDialog) {
    finish();
  }
}

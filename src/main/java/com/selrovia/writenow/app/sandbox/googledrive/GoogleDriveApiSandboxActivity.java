/*
 * Tests the Drive REST API through a simple title-and-content editor. onCreate asks the Identity
 * authorization client for the Drive-file and email scopes and launches a consent screen when
 * needed; once access is granted, it builds a Drive service wrapped in DriveServiceHelper. Buttons
 * then list files, create a file (or a folder on long press), open a file through the picker and
 * save the two fields back. driveClient stays null until authorization completes, so every action
 * returns early before then. selectFile and deselectFile set currentFileId together with whether
 * the fields are editable; failures on every call are only logged.
 */
package com.selrovia.writenow.app.sandbox.googledrive;

import drive.DriveServiceHelper;

import app.log.Logger;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.selrovia.writenow.R;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Arrays;
import java.util.Collections;

public class GoogleDriveApiSandboxActivity extends AppCompatActivity {

    private final String TAG = "GoogleDriveSandbox";
    /**
     * Request code passed to startActivityForResult for the picker and matched again in
     * onActivityResult.
     */
    private final int PICK_FILE_REQUEST = 2;

    private EditText titleField;
    private EditText contentField;
    private DriveServiceHelper driveClient;
    private String currentFileId;

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; it receives the consent screen result launched from
     * onAuthorizationResult.
     */
    private final ActivityResultLauncher<IntentSenderRequest> authLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), this::handlePickerResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_api_sandbox);

        titleField = findViewById(R.id.document_title);
        contentField = findViewById(R.id.document_content);
        findViewById(R.id.load_button).setOnClickListener(this::onOpenClicked);
        findViewById(R.id.create_file_button).setOnClickListener(this::onCreateFileClicked);
        findViewById(R.id.create_file_button).setOnLongClickListener(this::onCreateFolderLongClicked);
        findViewById(R.id.save_button).setOnClickListener(this::onSaveClicked);
        findViewById(R.id.query_button).setOnClickListener(this::onListFilesClicked);

        // Authorization runs on every onCreate, and no Drive action works until its asynchronous
        // callback sets driveClient.
        startAuthorization();
    }

    // State handling

    private void deselectFile() {
        // Disabling the fields and clearing the id makes saveFile return early for list output or
        // picker content that has no Drive id.
        titleField.setEnabled(false);
        contentField.setEnabled(false);
        currentFileId = null;
    }

    private void selectFile(String fileId) {
        titleField.setEnabled(true);
        contentField.setEnabled(true);
        currentFileId = fileId;
    }

    // Click handlers

    private void onOpenClicked(View view) {
        openFilePicker();
    }

    private void onCreateFileClicked(View view) {
        createFile();
    }

    private boolean onCreateFolderLongClicked(View view) {
        createFolder();
        // Returning true consumes the long press, so the click listener that creates a file does
        // not also fire.
        return true;
    }

    private void onSaveClicked(View view) {
        saveFile();
    }

    private void onListFilesClicked(View view) {
        queryFiles();
    }

    // Rest Services Calls

    private void readFileById(String fileID) {
        if (driveClient == null) return;
        Logger.info(TAG, "Reading file " + fileID);

        // On success the returned title and content are shown, and the id becomes the current
        // file, which enables saving.
        driveClient.readFile(fileID)
                .addOnSuccessListener(result -> {
                    showOpenedFile(fileID, result);
                })
                .addOnFailureListener(error -> Logger.error(TAG, "Couldn't read file.", error));
    }

    private void queryFiles() {
        if (driveClient == null) return;
        Logger.info(TAG, "Querying for files.");

        driveClient.queryFiles()
                .addOnSuccessListener(this::showFileList)
                .addOnFailureListener(error -> Logger.error(TAG, "Unable to query files.", error));
    }

    private void showFileList(FileList fileList) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each file becomes one line of the form name (mimeType,modifiedTime).
        for (File file : fileList.getFiles()) {
            stringBuilder.append(file.getName());
            stringBuilder.append(" (");
            stringBuilder.append(file.getMimeType());
            stringBuilder.append("," + file.getModifiedTime());
            stringBuilder.append(")");
            stringBuilder.append("\n");
        }
        String nameList = stringBuilder.toString();

        titleField.setText("File List");
        contentField.setText(nameList);

        // The list is shown in the editor fields but deselected, so pressing save cannot write it
        // over any file.
        deselectFile();
    }

    private void showOpenedFile(String fileId, Pair result) {
        // The pair is raw, so first is cast to the title and second to the content; an element
        // that is not a String would throw ClassCastException.
        String title = (String) result.first;
        String content = (String) result.second;
        titleField.setText(title);
        contentField.setText(content);
        selectFile(fileId);
    }

    // File picker

    private void openFilePicker() {
        if (driveClient == null) return;
        Logger.info(TAG, "Opening file picker.");
        // This uses startActivityForResult, so the picker's answer returns through
        // onActivityResult rather than through authLauncher.
        startActivityForResult(driveClient.createFilePickerIntent(), PICK_FILE_REQUEST);
    }

    // Authorization result handling

    private void handlePickerResult(ActivityResult result) {
        // Only a successful consent that carries data is processed; a cancelled consent leaves
        // driveClient null.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            handleAuthorizationIntent(result.getData());
        }
    }


    private void handleAuthorizationIntent(Intent data) {
        try {
            // The authorization client turns the consent intent back into an AuthorizationResult;
            // an ApiException is logged and nothing else changes.
            AuthorizationResult authResult = Identity.getAuthorizationClient(this)
                    .getAuthorizationResultFromIntent(data);
            handleAuthorized(authResult);
        } catch (ApiException e) {
            Logger.error(TAG, "Authorization result handling failed", e);
        }
    }

    // Picked file handling

    private void readPickedFile(Uri uri) {
        if (driveClient == null) return;
        Logger.info(TAG, "Opening " + uri.getPath());

        // The picked uri is read through the content resolver; the file is shown but deselected
        // because no Drive id is known for it.
        driveClient.openFileUsingStorageAccessFramework(getContentResolver(), uri)
                .addOnSuccessListener(result -> {
                    showFileContents(result);
                })
                .addOnFailureListener(error -> {
                    Logger.error(TAG, "Unable to open file from picker.", error);
                });
    }

    private void showFileContents(Pair result) {
        String title = (String) result.first;
        String content = (String) result.second;
        titleField.setText(title);
        contentField.setText(content);
        deselectFile();
    }

    private void handleAuthorized(AuthorizationResult result) {
        // Set up the Drive service for the authorized account
        Logger.info(TAG, "Authorization successful, access token obtained");

        Account account = new Account("sandbox@google.com", "com.google");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton(DriveScopes.DRIVE_FILE));

        credential.setSelectedAccount(account);
        // The Drive client combines an Android-compatible HTTP transport, Gson parsing and the
        // OAuth2 credential, which supplies the token for each request.
        Drive googleDriveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("Write Now")
                .build();

        // Assigning driveClient is what unlocks the other actions, all of which return early while
        // it is null.
        driveClient = new DriveServiceHelper(googleDriveService);
    }

    // Authorization

    private void startAuthorization() {
        Logger.info(TAG, "Starting authorization");
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Arrays.asList(
                        new Scope(DriveScopes.DRIVE_FILE),
                        new Scope("email")
                        ))
                .build();

        Identity.getAuthorizationClient(this).authorize(request)
            .addOnSuccessListener(result -> onAuthorizationResult(result))
            .addOnFailureListener(error -> Logger.error(TAG, "Authorization failed", error));
    }

    private void onAuthorizationResult(AuthorizationResult result) {
        // hasResolution means the user must grant access first: the pending intent is launched
        // through authLauncher, and the flow resumes in handlePickerResult. Otherwise access is
        // already granted and the client is built at once.
        if (result.hasResolution()) {
            // access needs to be requested first
            PendingIntent intent = result.getPendingIntent();
            authLauncher.launch(new IntentSenderRequest.Builder(intent.getIntentSender()).build());
        } else {
            handleAuthorized(result);
        }
    }

    // saving

    private void saveFile() {
        // Saving needs both a client and a selected Drive file; after a list or picker view,
        // currentFileId is null and nothing is saved.
        if (driveClient == null  || currentFileId == null) return;
        Logger.info(TAG, "Saving " + currentFileId);

        // The title field becomes the file name and the content field the body, both read at click
        // time.
        String fileName = titleField.getText().toString();
        String fileContent = contentField.getText().toString();

        driveClient.saveFile(currentFileId, fileName, fileContent)
                .addOnFailureListener(error -> Logger.error(TAG, "Unable to save file via REST.", error));
    }

    private void createFolder() {
        if (driveClient == null) return;
        Logger.info(TAG, "Creating a folder.");

        driveClient.createFolder()
                .addOnSuccessListener(id -> Logger.info(TAG, "Folder created " + id))
                .addOnFailureListener(error -> Logger.error(TAG, "Couldn't create folder", error));
    }

    private void createFile() {
        if (driveClient == null) return;
        Logger.info(TAG, "Creating a file.");

        driveClient.createFile()
                .addOnSuccessListener(this::onFileCreated)
                .addOnFailureListener(error -> Logger.error(TAG, "Couldn't create file.", error));
    }

    private void onFileCreated(String fileId) {
        // A newly created file is read back at once, so it is shown and selected and edits can be
        // saved to it.
        readFileById(fileId);
    }

    // File picker result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_FILE_REQUEST:
            default:
                // Every request code reaches this branch through the fall-through, but only the
                // picker request with RESULT_OK and a non-null uri reads a file; super runs for
                // every result.
                if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            readPickedFile(uri);
                        }
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Turns raw legacy note strings into new note content objects. Plain text passes through
 * unchanged. Checklists are split into items, each checked or not by a trailing marker. For audio
 * notes, the file is imported as an audio asset before it is wrapped. The methods are static and
 * independent, and only the audio path touches storage, through the note data manager's asset
 * manager.
 */
package com.selrovia.writenow.legacy.migration;

import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.model.AssetType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import app.content.AudioContent;
import app.content.ChecklistContent;
import app.content.TextContent;

import asset.Asset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Converts the contents of legacy notes into note contents.
 *
 * Audio files are copied into the application's assets.
 */

public abstract class LegacyAssetMigrator {

    public static AudioContent createAudioAsset(NoteDataManager noteDataManager, String raw) throws IOException {
        // Only the first separated part is used as the file path; any later parts are ignored.
        String[] parts = raw.split("\u00ac ");
        File audioFile = new File(parts[0]);
        if (audioFile.exists()) {
            AssetManager assetsManager = noteDataManager.getAssetsManager();
            // A null id from importFile counts as a failed copy and leads to the IOException
            // below.
            Optional assetId = Optional.fromNullable(assetsManager.importFile(AssetType.AUDIO, audioFile));
            if (assetId.isPresent()) {
                return AudioContent.fromAsset(new Asset((String) assetId.get(), AssetType.AUDIO, audioFile));
            } else {
                throw new IOException("Unable to migrate/copy audio asset for legacy note: "+raw);
            }
        } else {
            throw new FileNotFoundException("Audio file for legacy note not found: "+raw);
        }
    }


    public static ChecklistContent createChecklist(String raw) {
        String[] parts = raw.split("\u00ac ");
        ImmutableList.Builder items = ImmutableList.builder();
        for (String part : parts) {
            // A part ending in the marker becomes a checked item with the marker stripped; an
            // empty raw string still yields one empty unchecked item.
            if (part.endsWith("\u2713")) {
                // Resolve checked state...
                items.add(ChecklistContent.ChecklistItem.of(part.substring(0, part.length() - 1), true));
            } else {
                // Not checked...
                items.add(ChecklistContent.ChecklistItem.of(part, false));
            }
        }
        return ChecklistContent.of(items.build());
    }


    public static TextContent createTextContent(String raw) {
        return TextContent.of(raw);
    }
}

/*
 * Converts legacy note text, whose parts are separated by "¬ ", into new content objects. For an
 * audio note, the first part is imported as an asset; for a checklist, the parts become items. The
 * text given to parseTextContent is passed whole to ChecklistTextFactory.
 */
package com.selrovia.writenow.legacy.migration;

import content.AudioContent;
import content.ChecklistContent;
import content.ChecklistTextFactory;

import asset.Asset;

import com.selrovia.writenow.data.DataStore;
import com.selrovia.writenow.data.model.AssetType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LegacyMigrationParser {

    /**
     * Import a legacy audio note.
     *
     * @param dataStore used for loading asset to.
     * @param assetPath legacy note text, whose first "¬ "-separated part is the path of the asset on disk.
     */
    public static AudioContent loadAudioAsset(DataStore dataStore, String assetPath)
            throws IOException {

        // Text without a separator yields one part, so the whole string is used as the path; for
        // "/sdcard/a.3gp¬ x" the path is /sdcard/a.3gp.
        String[] split = assetPath.split("¬ ");

        File source = new File(split[0]);
        if (!source.exists()) {
            throw new FileNotFoundException("Audio file for legacy note not found: " + assetPath);
        }

        // A null id from importFile becomes an IOException below, and the new asset refers to the
        // original source file.
        Optional<String> id = Optional.fromNullable(dataStore.getAssetManager().importFile(AssetType.AUDIO, source));
        if (!id.isPresent()) {
            throw new IOException("Unable to migrate/copy audio asset for legacy note: " + assetPath);
        }

        return AudioContent.create(
                new Asset(id.get(), AssetType.AUDIO, source));
    }

    public static ChecklistContent parseChecklist(String text) {
        // Empty text gives one unchecked item with empty text, since split returns a single empty
        // string; split drops trailing empty parts.
        String[] split = text.split("¬ ");
        ImmutableList.Builder<ChecklistContent.ChecklistItem> builder = ImmutableList.builder();
        for (String item : split) {
            // A trailing check mark marks the item done and is cut from its text: "Milk✓¬ Eggs"
            // gives Milk checked and Eggs unchecked.
            boolean checked = item.endsWith("✓");
            if (checked) {
                builder.add(ChecklistContent.ChecklistItem.create(item.substring(0, item.length() - 1), true));
            } else {
                builder.add(ChecklistContent.ChecklistItem.create(item, false));
            }
        }
        return ChecklistContent.create(builder.build());
    }

    public static ChecklistTextFactory parseTextContent(String text) {
        return ChecklistTextFactory.create(text);
    }
}

/*
 * Indexes and adds asset files in the directory given by FileResourceManager.getResourceFile(), keyed
 * by asset id, which is the file name without its extension. onInitialize rebuilds the index from disk. The
 * import methods and createPlaceholder make a uniquely named file through prepareAssetFile, fill
 * it, and add it to the index. Every mutating call returns null or does nothing until the manager
 * is initialized and its directory is present. Callers must keep the returned id to look the asset up later.
 */
package com.selrovia.writenow.data;

import app.export.UriHelper;

import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;

import app.file.FileUtils;
import app.file.FilenameGenerator;
import app.io.IoUtils;

import com.selrovia.writenow.data.model.AssetType;

import app.log.Logger;

import asset.Asset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Provides some functionality to manage assets
 */
public class AssetManager extends FileResourceManager {

    private static final String TAG = "AssetManager";

    /**
     * Only files that match the naming rule in loadAssets, or were added here, are listed.
     */
    private final Map<String, Asset> assets = new ArrayMap<>();

    /**
     * The index is cleared first, so it mirrors the directory exactly. Example: a file "a-b.ext"
     * gets id "a-b" and a type from AssetType.find("a"). A name with no dash is skipped, and a
     * null listing leaves the index empty.
     */
    private void loadAssets() {
        assets.clear();

        File[] files = getResourceFile().listFiles();

        if (files != null) {
            for (File file : files) {
                String name = FileUtils.removeExtension(file.getName());
                String[] nameParams = name.split("-");
                if (nameParams.length < 2) {
                    continue;
                }

                AssetType type = AssetType.find(nameParams[0]);
                Asset asset = new Asset(name, type, file);
                assets.put(name, asset);
            }
        }
    }

    /**
     * Returns null when the manager is not initialized or no unique name could be made. The
     * returned file is not created on disk.
     */
    private File prepareAssetFile(String category, String extension) {
        if (!isInitialized())
            return null;

        String name = FilenameGenerator.generateUniqueName(
                getResourceFile(), category, extension);

        if (name != null)
            return new File(getResourceFile(), name);

        Logger.log(TAG, "Add asset failed, unable to generate asset id");
        return null;
    }

    private static void closeInput(InputStream input, boolean closeStream) {
        if (closeStream)
            IoUtils.closeQuietly(input);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onInitialize() {
        loadAssets();
    }

    /**
     * A null stream from the resolver is handled like a missing file. The display name is used
     * only to get an extension, and the stream is handed over to be closed after writing.
     */
    public String importFromUri(Context context, AssetType type, Uri source) {
        InputStream input;
        try {
            input = context.getContentResolver().openInputStream(source);
            if (input == null) throw new FileNotFoundException();

        } catch (FileNotFoundException e) {
            return null;
        }

        String filename = UriHelper.getDisplayName(context, source);
        return importStream(type, filename, input, true);
    }

    /**
     * The source file is moved, not copied, into the asset directory. A missing path, a directory,
     * or any exception during the move gives null.
     */
    public String importFile(AssetType category, File assetFile) {
        if (!isInitialized())
            return null;
        if (!ensureResource())
            return null;

        try {
            if (assetFile == null || !assetFile.exists() || assetFile.isDirectory()) {
                Logger.log(TAG, "Add asset failed, asset file not found or is directory");
                return null;
            }

            String extension = FileUtils.getExtension(assetFile.getName());
            File dest = prepareAssetFile(AssetType.getName(category), extension);
            if (dest == null) {
                Logger.log(TAG, "Add asset failed, unable to prepare new asset file");
                return null;
            }

            // The id is computed before the move so it matches the destination name.
            String id = FileUtils.removeExtension(dest.getName());
            FileUtils.moveFile(assetFile, dest);

            Asset asset = new Asset(id, category, dest);
            assets.put(id, asset);

            return id;

        } catch (Exception e) {
            Logger.logError(TAG, "Add asset failed, error:", e);
        }
        return null;
    }

    /**
     * A failed write returns null and adds nothing to the index. closeStream decides whether
     * writeStream closes the input.
     */
    public String importStream(AssetType category, String filename, InputStream input,
                               boolean closeStream) {
        if (!isInitialized()) {
            closeInput(input, closeStream);
            return null;
        }
        if (!ensureResource()) {
            closeInput(input, closeStream);
            return null;
        }

        File file = prepareAssetFile(
                AssetType.getName(category), FileUtils.getExtension(filename));

        if (file == null) {
            Logger.log(TAG, "Add asset failed, unable to prepare new asset file");
            closeInput(input, closeStream);
            return null;
        }

        if (!FileUtils.writeStream(file, input, closeStream))
            return null;

        String id = FileUtils.removeExtension(file.getName());

        Asset asset = new Asset(id, category, file);
        assets.put(id, asset);

        return id;
    }

    /**
     * Makes an empty file to be filled later. createNewFile returns false when the file already
     * exists, and then null is returned.
     */
    public Asset createPlaceholder(AssetType category, String fileExtension) {
        if (!isInitialized())
            return null;
        if (!ensureResource())
            return null;

        try {
            File file = prepareAssetFile(AssetType.getName(category), fileExtension);
            if (file == null) {
                Logger.log(TAG, "Create placeholder asset failed, " +
                        "unable to prepare new asset file");
                return null;
            }

            if (file.createNewFile()) {
                String id = FileUtils.removeExtension(file.getName());
                Asset asset = new Asset(id, category, file);
                assets.put(asset.getId(), asset);
                return asset;
            }

        } catch (Exception e) {
            Logger.logError(TAG, "Create placeholder asset failed, error:", e);
        }

        return null;
    }

    /**
     * Deletes the asset with the given id.
     */
    public void deleteAsset(String assetId) {
        // Unknown ids only log a warning through getAsset.
        if (!isInitialized())
            return;
        if (!ensureResource())
            return;

        Asset asset = getAsset(assetId);
        if (asset == null)
            return;

        // The entry leaves the index before the file is deleted, so a failed delete is logged but
        // the asset is still no longer listed.
        assets.remove(assetId);

        try {
            FileUtils.deleteRecursively(asset.getFile());

        } catch (IOException e) {
            Logger.logError(TAG, "Unable to delete asset file:", e);
        }
    }

    /**
     * Returns null and logs a warning when the id is unknown.
     */
    public Asset getAsset(String assetId) {
        Asset asset = assets.get(assetId);
        if (asset == null) {
            Logger.log(TAG, "Warning, AssetManager could not find asset with id: " + assetId);
        }

        return asset;
    }
}

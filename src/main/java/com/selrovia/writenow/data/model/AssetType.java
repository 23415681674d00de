/*
 * Lists the kinds of note asset and converts between them and lowercase names, returning GENERIC
 * for unknown names.
 */
package com.selrovia.writenow.data.model;

public enum AssetType {
	GENERIC,
	TEXT,
	CHECKLIST,
	IMAGE,
	AUDIO,
	ENCRYPTED_LEGACY;

	public static AssetType find(String value) {
		try {
			return AssetType.valueOf(value.toUpperCase());
		} catch(IllegalArgumentException e) {
			return GENERIC;
		}
	}

	public static String getName(AssetType assetType) {
		return assetType.toString().toLowerCase();
	}
}

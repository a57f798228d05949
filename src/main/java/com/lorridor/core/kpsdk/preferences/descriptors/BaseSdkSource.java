/*
 * Holds one SDK source entry as a folder path plus a file-name mask, both of which may contain
 * variables. It can be built from the two parts directly, or from one combined string that is
 * split at its last name element.
 */
package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.files.UtilsFile;

public class BaseSdkSource {
	public static enum SourceType {
		PATH, MASK
	}

	@NonNull
	private String path;
	@NonNull
	private String fileMask;

	public BaseSdkSource(@NonNull String path, @NonNull String fileMask) {
		this.path = path;
		this.fileMask = fileMask;
	}

	public BaseSdkSource(@NonNull String source) {
		String osSpecificSource = UtilsFile.convertToOSPathFormat(source);
		String fileMask = UtilsFile.getFileNameWithExtension(osSpecificSource);
		String path = source.substring(0, Math.max(0, source.lastIndexOf(fileMask) - 1));
		if (path == null || fileMask == null) {
			throw new IllegalArgumentException();
		}
		this.path = path;
		this.fileMask = fileMask;
	}

	/**
	 * @return the path, can contain variables in KPSDK format
	 */
	@NonNull
	public String getPath() {
		return path;
	}

	/**
	 * @return the file mask, can contain variables in KPSDK format
	 */
	@NonNull
	public String getFileMask() {
		return fileMask;
	}

	void setPath(@NonNull String path) {
		this.path = path;
	}

	void setFileMask(@NonNull String fileMask) {
		this.fileMask = fileMask;
	}
}

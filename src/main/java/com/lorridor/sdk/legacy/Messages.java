/*
 * Holds the localized strings for the legacy-project updater and the SDK file detectors. Eclipse
 * NLS loads them from the com.lorridor.sdk.legacy.messages bundle into the public static fields
 * when the class initializes, and each field's name is its key in that bundle.
 */
package com.lorridor.sdk.legacy;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lorridor.sdk.legacy.messages"; //$NON-NLS-1$

	/**
	 * The class is never instantiated; only its static fields are used.
	 */
	private Messages() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	public static String LegacyProjectImportedDetector_JobProcessImportedProject;
	public static String LegacyProjectUpdater_DialogDoNotShowAgain;
	public static String LegacyProjectUpdater_DialogMessage;
	public static String LegacyProjectUpdater_DialogMessageInvalidKSDKPath;
	public static String LegacyProjectUpdater_DialogTitle;
	public static String LegacyProjectUpdater_DialogTitleInvalidKSDKPath;
	public static String LegacyProjectUpdater_DoForAll;
	public static String LegacyProjectUpdater_JobName;
	public static String LegacyProjectUpdater_ProjectJobName;
	public static String SdkFilesDragDropDetector_DialogDoForAll;
	public static String SdkFilesDragDropDetector_DialogMessage;
	public static String SdkFilesDragDropDetector_DialogTitle;
	public static String SdkFilesDragDropDetector_JobAnalyzeNewSources;
	public static String SdkFilesDragDropDetector_JobConfigureCompilerPaths;
}

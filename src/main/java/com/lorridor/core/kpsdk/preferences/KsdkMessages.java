/*
 * Supplies the localized text for the SDK project options and the project extender message boxes
 * and configuration-problem messages. Loading the class runs its static initializer, which calls
 * NLS.initializeMessages; that call fills each public static String field from the bundle named by
 * BUNDLE_NAME, matching keys to field names. No field needs setting by hand, and none holds its
 * text until the class has loaded.
 */
package com.lorridor.core.kpsdk.preferences;

import com.lorridor.utils.NonNull;

import org.eclipse.osgi.util.NLS;

public class KsdkMessages extends NLS {
    /**
     * NLS resolves this base name to a messages properties file in this package, plus any locale
     * variants, so moving or renaming that file leaves the fields without their text.
     */
    @NonNull private static final String BUNDLE_NAME = "com.lorridor.core.kpsdk.preferences.messages"; //$NON-NLS-1$

    /**
     * Each field name is the bundle key NLS looks up, so renaming a field needs the same rename of
     * its key. The fields stay non-final because NLS assigns them reflectively.
     */
    public static String PEProjectOptionsSDK_Label, PEProjectOptionsSDK_NoSDKWarning, PEProjectOptionsSDK_NoCPUWarning;
    public static String PEProjectOptionsSDK_SdkDirPathHint;
    public static String PEProjectOptionsSDK_SdkDirPath;
    public static String PEProjectOptionsSDK_PlatformLibraryMode;
    public static String PEProjectOptionsSDK_HintPlatformLibraryMode;
    public static String PEProjectOptionsSDK_HalLibraryMode;
    public static String PEProjectOptionsSDK_HintHalLibraryMode;
    public static String PEProjectOptionsSDK_StartupLibraryMode;
    public static String PEProjectOptionsSDK_HintStartupLibraryMode;
    /**
     * The key must match this exact spelling in the bundle, so correcting it here alone would
     * break the lookup.
     */
    public static String PEProjectOptionsSDK_LibrayModes;
    public static String PEProjectOptionsSDK_Version;
    public static String PEProjectOptionsSDK_ResolvedPath;
    public static String PEProjectOptionsSDK_HintSelectedSdkBuildVersion;
    public static String PEProjectOptionsSDK_HintResPath;
    public static String PEProjectOptionsSDK_ProjectBuildVariable, PEProjectOptionsSDK_ProjectBuildVariableHint;
    public static String PEProjectOptionsSDK_UndoProjectOptions;
    public static String SdkVersion_WrongFormat;
    public static String PEProjectOptionsSDK_Standalone, PEProjectOptionsSDK_Linked, PEProjectOptionsSDK_Detached;
    public static String PEProjectOptionsSDK_ProjectMode;
    public static String PEProjectOptionsSDK_ProjectModeHint, PEProjectOptionsSDK_DetachedModeDesc, PEProjectOptionsSDK_LinkedModeDesc,
            PEProjectOptionsSDK_StandaloneModeDesc, PEProjectOptionsSDK_DetachedModeGrpDesc;

    public static String PEProjectExtender_MessageBox_Message;
    public static String PEProjectExtender_MessageBox_Title;

    public static String PEProjectExtender_ImportMessageBox_Title;
    public static String PEProjectExtender_ImportMessageBox_Message;
    public static String PEProjectExtender_ImportMessageBoxReduced_Message;
    public static String PEProjectExtender_ImportMessageBoxError_Message;
    public static String PEProjectExtender_BeforeImportMessageBox_Message;
    public static String PEProjectExtender_CfgProblem_Empty_Message;
    public static String PEProjectExtender_CfgProblem_SlashBackSlash_Message;
    public static String PEProjectExtender_CfgProblem_Space_Message;
    public static String PEProjectExtender_CfgProblem_EnvVar_Message;
    public static String PEProjectExtender_CfgProblem_UnexpectedState_Message;
    public static String PEProjectExtender_CfgProblem_Version_Message;
    public static String PEProjectExtender_CfgProblem_CpuErr_Message;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, KsdkMessages.class);
    }

    /**
     * The private constructor blocks instances, since the class only holds static strings.
     */
    private KsdkMessages() {
    }
}

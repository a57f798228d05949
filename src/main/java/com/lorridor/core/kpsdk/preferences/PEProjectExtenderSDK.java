/*
 * Links a project to an SDK installation directory and turns that SDK's manifest XML into data for
 * code generation. The directory and library modes are saved as project options, and scripts can
 * read or set them by option name. The manifest is parsed lazily into an SdkManifestDescriptor:
 * several getters call manifestLazyLoad, which parses again whenever the cache is null or has no
 * API version, and setSdkSourceFilesDirectory clears that cache. getGlobalSymbolsForScripts
 * flattens the descriptor into named script symbols. During project load, loadProjectOption
 * records the saved SDK version and repository name, allProjectOptionsLoadedFromDisk checks that
 * repository is installed, and projectLoadCompleted reports configuration problems or repository
 * mismatches, in dialogs or, in headless mode, on standard output.
 */
package com.lorridor.core.kpsdk.preferences;

import com.lorridor.core.CPU;
import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.UtilsXML;
import com.lorridor.core.client.ProjectPEclient;
import com.lorridor.core.compiler.BuildSettingsReader;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkBoardsDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkDeviceDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkDevicesDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkOption;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkToolchainsDescriptor;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.core.shared.Utils_Console;
import com.lorridor.core.shared.Utils_Files;
import com.lorridor.debug.Logging;
import com.lorridor.ui.swt.dialogs.MessageBoxDialog;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds the SDK state of one IPEProject: the directory shadow, library modes, the cached manifest
 * descriptor, the values read back from saved options and the two flags set by the before-import
 * dialog.
 */
public class PEProjectExtenderSDK implements IPExProjectExtender {
	/* Manifest tags */
	final public static @NonNull String SECTION_COMPILERS_TAG = "compilers";
	final public static @NonNull String COMPILER_TAG = "compiler";
	
	final public static @NonNull String SECTION_TOOLCHAINS_TAG = "toolchains";
	final public static @NonNull String TOOLCHAIN_TAG = "toolchain";
	
	final public static @NonNull String SECTION_BOARDS_TAG = "boards";
	final public static @NonNull String BOARD_TAG = "board";
	
	final public static @NonNull String SECTION_DEVICES_TAG = "devices";
	final public static @NonNull String DEVICE_TAG = "device";
	
	final public static @NonNull String SECTION_COMPONENTS_TAG = "components";
	final public static @NonNull String COMPONENT_TAG = "component";
	
	/**
	 * Suffix removed from processor names in isProcessorApplicableForTheProject before they are
	 * matched against device full names in the manifest.
	 */
	private final static @NonNull String _4SDK = "_4SDK";
	
	private final static @NonNull String KSDK_SPECIFIC_MENU_PLUGIN_ID = "com.lorridor.core.sdk.preferences.PEProjectPropertyPageSDK";
	final public static @NonNull String EXTENDER_ID = "com.lorridor.core.kpsdk.preferences.PEProjectExtenderSDK";
	final public static @NonNull String PE_PROJECT_KPSDK_EXTENDER_FACTORY = "com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK";
	/**
	 * Fallback repository names: allProjectOptionsLoadedFromDisk maps saved versions starting
	 * "1.0.0" or "1.1.0" to this name, and getManifestSdkRepoNameInternal4PEx and
	 * getRepoNameFromCpuVariable use the same text as their default.
	 */
	final public static @NonNull String KSDK_1_1_REPOSITORY_NAME = "KSDK 1.1";
	final public static @NonNull String KSDK_1_2_0_REPOSITORY_NAME = "KSDK 1.2.0";
	
	private @NonNull final static String NAME_TAG = "name";
	@NonNull final static String API_TAG = "api";
	@NonNull final static String ID_ATTR = "id";
	@NonNull final static String FOR_ATTR = "for";
	final public static @NonNull String DEVICE_FULL_NAME_ATTR = "full_name";
	@NonNull final static String VERSION_ATTR = "version";
	@NonNull final static String KSDK_TAG = "ksdk";
	@NonNull final static String KSDK_FORMAT_VERSION_ATTR = "format_version";
	private @NonNull final static String KSDK_PREFIX_CAPITAL = "KSDK";
	final public static @NonNull String PROJECT_SDK_REL_DIR_NAME = "SDK";
	
	/******** Internal state *****************/
	@Nullable
	private String sdkDirectoryShadow;           //shadow of [PROJECT_KSDK_PATH]
	/**
	 * Cached manifest; null means it is not loaded yet or was cleared by
	 * setSdkSourceFilesDirectory, and the next lazy-loading getter parses it again.
	 */
	private  @Nullable SdkManifestDescriptor sdkManifestDescriptor = null;
	/**
	 * Library modes as set by a script or loaded from saved options; null means never set, and in
	 * that case saveProjectOption writes nothing for them.
	 */
	public @Nullable List<String> sdkLibraryModes = null;
	@NonNull
	protected IPEProject projectLoc;

	/******** Shared string arguments *****************/
	final public static @NonNull String SDK_SOURCE_FILES_DIRECTORY = "SdkSourceFilesDirectory";
	final public static @NonNull String SDK_SOURCE_FILES_DIRECTORY_ABSOLUTE_PATH = "SdkSourceFilesDirectoryAbsolutePath";
	final public static @NonNull String SDK_LIBRARY_MODES = "SdkLibraryModes";
	final public static @NonNull String SDK_VERSION_VALUE =     "SdkVersionValue";
	final public static @NonNull String SDK_BUILD_VERSION_VALUE = "SdkBuildVersionValue";
	final public static @NonNull String SDK_REPOSITORY_ID = "SdkRepositoryId";
	final public static @NonNull String SDK_REPOSITORY_NAME = "SdkRepositoryName";

	public static @NonNull final String PROJECT_LOC_MACRO = "${PROJECT_LOC}";
	public static @NonNull final String SDK_CDT_PROJECT_VARIABLE = "SdkCdtProjectVariable";
	
	public PEProjectExtenderSDK(@NonNull IPEProject project) {
		projectLoc = project;
	}
	
	/**
	 * Each scalar symbol is added only when its getter returns non-null, so scripts must test
	 * whether a key exists. Several of these getters trigger the lazy manifest load, so this call
	 * can parse XML the first time it runs.
	 */
	public Map <String, Object> getGlobalSymbolsForScripts (){
		Map <String, Object> globalSymbols = new HashMap<String, Object> ();
		if (getSdkSourceFilesDirectoryAbsolutePath()!=null)
			globalSymbols.put (SDK_SOURCE_FILES_DIRECTORY, getSdkSourceFilesDirectoryAbsolutePath() );
		if (getSdkVersionValue() != null)
			globalSymbols.put (SDK_VERSION_VALUE, getSdkVersionValue() );
		if (getSdkBuildVersionValue() != null)
			globalSymbols.put (SDK_BUILD_VERSION_VALUE, getSdkBuildVersionValue() );
		if (getManifestSdkRepoId() != null)
			globalSymbols.put (SDK_REPOSITORY_ID, getManifestSdkRepoId() );
		if (getManifestSdkRepoName() != null)
			globalSymbols.put (SDK_REPOSITORY_NAME, getManifestSdkRepoName() );
		// Library modes reach scripts as a String[] copy, not as the read-only list view.
		List<String> libModes = getSdkLibraryModes ();
		if (libModes != null){
			globalSymbols.put (SDK_LIBRARY_MODES, libModes.toArray(new String[libModes.size()]) );
		}
		if (getCdtStringVariable () != null)
			globalSymbols.put (SDK_CDT_PROJECT_VARIABLE , getCdtStringVariable ());
		
		/* SDK component descriptors */
		SdkComponentsDescriptor sdkCompDes = (sdkManifestDescriptor != null) ? sdkManifestDescriptor.getSdkComponentsDescriptor() : null;
		// Component symbols are keyed by suffixing the component id; for id "uart" the keys are
		// SdkVersionValue_uart, SdkComponentSourceTypes_uart, SdkComponentSourcePaths_uart and
		// SdkComponentSourceFiles_uart. Types, paths and files are always added for a described
		// component, even when empty, while variants, compilers and cores appear only when
		// non-empty.
		if (sdkCompDes != null){
			Set<String> sdkComponents = sdkCompDes.getSdkComponentsIds();
			if (sdkComponents != null){
				for (Iterator<String> iter = sdkComponents.iterator(); iter.hasNext();){
					String item = iter.next();
					if (item != null){
						if ( sdkCompDes.getSdkComponentApiVersion(item) != null)
							globalSymbols.put(SDK_VERSION_VALUE+ "_" + item, sdkCompDes.getSdkComponentApiVersion(item));
						SdkComponentsDescriptor.SdkComponentDescriptor sdkComponentSources = sdkCompDes.getSdkComponentDescriptor(item);
						if (sdkComponentSources != null){
							globalSymbols.put("SdkComponentSourceTypes" + "_" + item,
									toStringArray(sdkComponentSources.getAllSourceTypes()));
							globalSymbols.put("SdkComponentSourcePaths" + "_" + item,
									toStringArray(sdkComponentSources.getAllSourcePaths()));
							globalSymbols.put("SdkComponentSourceFiles" + "_" + item,
									toStringArray(sdkComponentSources.getAllSourceFileMasks()));
							
							if (sdkComponentSources.getAllSourceVariants()!=null && 
									!sdkComponentSources.getAllSourceVariants().isEmpty())
								globalSymbols.put("SdkComponentSourceVariants" + "_" + item,
										toStringArray(sdkComponentSources.getAllSourceVariants()));
							if (sdkComponentSources.getAllSourceCompilers()!=null && 
									!sdkComponentSources.getAllSourceCompilers().isEmpty())
								globalSymbols.put("SdkComponentSourceCompilers" + "_" + item,
										toStringArray(sdkComponentSources.getAllSourceCompilers()));
							if (sdkComponentSources.getAllSourceCores()!=null && 
									!sdkComponentSources.getAllSourceCores().isEmpty())
								globalSymbols.put("SdkComponentSourceCores" + "_" + item,
										toStringArray(sdkComponentSources.getAllSourceCores()));
						} /* if (sdkComponentSources != null) */
					} /* if (item != null) */
				} /* for (Iterator<String> iter = sdkComponents.iterator(); iter.hasNext();) */
			} /* if (sdkComponents != null) */
		} /* if (sdkCompDes != null) */
		/* SDK toolchain descriptors.  */
		final String SDK_PEGEN_TOOLCHAIN_STRING_OPTION_LIST_VALUE_PY_VARIABLE_NAME = 
				"SdkPeGenToolchainListValue";
		// For each toolchain name N, SdkPeGenToolchainIds_N and SdkPeGenToolchainValues_N are
		// parallel arrays: index i of both refers to the same option.
		final String SDK_PEGEN_TOOLCHAIN_VALUES_LIST = "SdkPeGenToolchainValues";
		final String SDK_PEGEN_TOOLCHAIN_IDS_LIST = "SdkPeGenToolchainIds";
		final String SDK_PEGEN_LIST_PY_VARIABLES_SEPARATOR = "_";
		final String SDK_PEGEN_PRETOOL = "#stringList#";
		final String SDK_PEGEN_TOOLCHAIN_POSSIBLE_ACTIVE_TOOLCHAINS = "SdkPeGenPossibleActiveToolchains";
		SdkToolchainsDescriptor sdkToolDes = (sdkManifestDescriptor != null) ? sdkManifestDescriptor
				.getSdkToolchainsDescriptor() : null;
		if (sdkToolDes != null) {
			// The active toolchain id comes from the project's build settings. When it is null, no
			// toolchain symbols are added at all, not even for toolchains that are not active.
			BuildSettingsReader settingsReader = new BuildSettingsReader(this.projectLoc.getEclipseProject());
			final String activeToolchain = settingsReader.getToolChainId();
			List<String> activeToolchain4PEx = new ArrayList<String>();
			if (activeToolchain != null) {
				Collection<SdkToolchainsDescriptor.SdkToolchainDescriptor> sdkToolchainDescriptors = sdkToolDes.getSdkToolchainDescriptors();
				for (SdkToolchainsDescriptor.SdkToolchainDescriptor sdkToolchainDescriptor : sdkToolchainDescriptors) {
					// A descriptor counts as a possible active toolchain when any of its ids
					// equals the build's active id; its name is added once for each matching id.
					for (String id : sdkToolchainDescriptor.getToolchainIds()) {
						if (id.equals(activeToolchain)) {
							activeToolchain4PEx.add(sdkToolchainDescriptor.getName());
						}
					}
					Collection<SdkOption> options = sdkToolchainDescriptor
							.getOptionsForVariant("PeGen");
					List<String> listIds = new ArrayList<>();
					List<String> listValues = new ArrayList<>();
					for (SdkOption option : options) {
						// Option ids become script-friendly names by turning dots into
						// underscores, e.g. "opt.level" becomes "opt_level".
						String peMacroId = option.getId().replace(".", "_");
						listIds.add(peMacroId);
						if(option.getType()!=SdkOption.SdkOptionType.STRING_LIST){
							listValues.add(option.getValue());
						} else{
							// A string-list option can't fit one array slot, so the slot gets
							// "#stringList#" plus the name of a separate symbol that holds the
							// full values. For toolchain "gcc" and id "a.b", the slot reads
							// "#stringList#SdkPeGenToolchainListValue_gcc_a_b", and that key maps
							// to option.getValues().
							final String listName = SDK_PEGEN_TOOLCHAIN_STRING_OPTION_LIST_VALUE_PY_VARIABLE_NAME
								+ SDK_PEGEN_LIST_PY_VARIABLES_SEPARATOR
								+ sdkToolchainDescriptor.getName() 
								+ SDK_PEGEN_LIST_PY_VARIABLES_SEPARATOR
								+ peMacroId;
							listValues.add(SDK_PEGEN_PRETOOL + listName);
							globalSymbols.put(listName, option.getValues());
						}
					}
					globalSymbols.put(SDK_PEGEN_TOOLCHAIN_IDS_LIST + 
							SDK_PEGEN_LIST_PY_VARIABLES_SEPARATOR + 
							sdkToolchainDescriptor.getName(),listIds.toArray(new String[listIds.size()]));
					// The array is sized from listIds; both lists grow by exactly one entry per
					// option, so the sizes always match.
					globalSymbols.put(SDK_PEGEN_TOOLCHAIN_VALUES_LIST + 
							SDK_PEGEN_LIST_PY_VARIABLES_SEPARATOR + 
							sdkToolchainDescriptor.getName(),listValues.toArray(new String[listIds.size()]));
				}
				// Only names of descriptors matching the active toolchain are published, and only
				// when at least one matched; unlike the other list symbols, this one is stored as
				// a List.
				if (activeToolchain4PEx != null && !activeToolchain4PEx.isEmpty())
					globalSymbols.put(SDK_PEGEN_TOOLCHAIN_POSSIBLE_ACTIVE_TOOLCHAINS, activeToolchain4PEx);
			}

		}
		
		return globalSymbols;
	}

	@NonNull
	private static String [] toStringArray (@NonNull Collection<String> input){
		return input.toArray(new String[input.size()]);
	}

	/**
	 * Returns null when the check does not apply: generation is frozen, there is no active CPU,
	 * the CPU is not updated, or it lacks the PEx_SdkSupport script variable. Otherwise it returns
	 * a possibly empty list of readable problem messages.
	 */
	public @Nullable Collection<String> getConfigurationProblems(){
		Collection<String> errors = new ArrayList<String>();
		if (projectLoc.isCodeGenerationFrozen()){
			return null;
		}
		if (projectLoc == null)
			return null;
		CPU activeCpu = projectLoc.getActiveCpu ();
		if (activeCpu == null || !activeCpu.isUpdated() || 
			activeCpu.getScriptVariable ("PEx_SdkSupport")== null)
			return null;
		// Compares the raw setting, which may be a macro such as ${PROJECT_KSDK_PATH}, with its
		// resolved absolute form; the raw form decides which rule applies.
		String sdkSourceFilesDirectory = this.getSdkSourceFilesDirectory ();
		String absPath = getSdkSourceFilesDirectoryAbsolutePath ();
		if (sdkSourceFilesDirectory != null){
			// Checks run in order: empty text; then the "${...}" macro form, which must resolve to
			// a non-empty path with no trailing slash, backslash or space; then a plain absolute
			// directory with no trailing separator; anything else gets the EnvVar message for
			// "absolute path". Example: a macro resolving to "C:/sdk/" gives the SlashBackSlash
			// message for "environment variable".
			if (sdkSourceFilesDirectory.isEmpty ())
				errors.add (KsdkMessages.PEProjectExtender_CfgProblem_Empty_Message);
			else if (sdkSourceFilesDirectory.startsWith ("${") && sdkSourceFilesDirectory.endsWith ("}")){
				if (UtilsText.isEmpty (absPath)){
					errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_EnvVar_Message, "environment variable", sdkSourceFilesDirectory));
				}
				else
					if (absPath != null && (absPath.endsWith ("\\") || absPath.endsWith ("/")))
							errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_SlashBackSlash_Message, "environment variable"));
					else
						if (absPath != null && absPath.endsWith (" "))
								errors.add (KsdkMessages.PEProjectExtender_CfgProblem_Space_Message);
			}
			else if (absPath != null && Utils_Files.isAbsoluteDirectory (absPath)){
				if (absPath != null && (absPath.endsWith ("\\") || absPath.endsWith ("/")))
					errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_SlashBackSlash_Message, "absolute path"));
			}
			else
				errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_EnvVar_Message, "absolute path", sdkSourceFilesDirectory));
			// Reads the cached descriptor directly, without a lazy load, so it shows whatever an
			// earlier getter parsed; a missing API version leads to the Version message instead of
			// the CPU check.
			final SdkManifestDescriptor manifestDescriptor = sdkManifestDescriptor;
			if (manifestDescriptor != null && manifestDescriptor.getSdkVersionNumber() != null) {
				String cpuPackage = activeCpu.getCpuVariant();
				// The active CPU variant is looked up as a package name among the manifest's
				// devices; that lookup itself triggers the lazy load.
				if (cpuPackage != null && !isProcessorSupportedByPackageName(cpuPackage) && absPath != null)
					errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_CpuErr_Message, cpuPackage, getSdkBuildVersionValue(), absPath));
			} else{
				if (absPath != null)
					errors.add (MessageFormat.format (KsdkMessages.PEProjectExtender_CfgProblem_Version_Message, absPath));
			}
		}else
			Utils_Console.logConsoleError(KsdkMessages.PEProjectExtender_CfgProblem_UnexpectedState_Message);
		// When the directory setting is null, the problem goes only to the console and an empty
		// collection is returned, so callers see no problems.
		return errors;
	}

	/**
	 * Two options are accepted. SdkLibraryModes must be a bracketed, comma-separated list:
	 * "[debug,release]" gives ["debug","release"] and "[]" gives an empty list. Parts are not
	 * trimmed, so "[a, b]" gives "a" and " b". Any other form, or an unknown option, returns false
	 * and changes nothing.
	 */
	@Override
	public boolean setProjectOptionFromScript(@NonNull String optionName, @NonNull String value) {
		if (optionName != null){
			if (optionName.equals(SDK_SOURCE_FILES_DIRECTORY)){
				setSdkSourceFilesDirectory (value);
				return true;
			}
			else if (optionName.equals (SDK_LIBRARY_MODES)){

				String tmpNewValueStr = "";
				if (value.startsWith("[") && value.endsWith("]")){
					tmpNewValueStr = value.substring(1, value.length()-1);
					// The empty check matters because splitting "" yields one empty string, which
					// would become a bogus mode.
					String []tmpList = tmpNewValueStr.isEmpty() ? new String[0] : tmpNewValueStr.split(",");
					List<String> listOfModes = new ArrayList<String>();
					for (String mode:tmpList){
						listOfModes.add(mode);
					}
					setSdkLibraryModes (listOfModes);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Library modes are not offered as a string and yield null, the same result as for an unknown
	 * option name.
	 */
	@Override
	public @Nullable String getProjectOptionForScript(@NonNull String optionName) {
		if (optionName.equals(SDK_SOURCE_FILES_DIRECTORY)){
			return getSdkSourceFilesDirectory ();
		}
		else if (optionName.equals (SDK_LIBRARY_MODES))
			return null;
		else if (optionName.equals (SDK_SOURCE_FILES_DIRECTORY_ABSOLUTE_PATH))
			return getSdkSourceFilesDirectoryAbsolutePath ();
		else if (optionName.equals (SDK_BUILD_VERSION_VALUE))
			return getSdkBuildVersionValue ();
		return null;
	}

	/**
	 * Writes only non-null values. The value stored under SdkVersionValue is the manifest build
	 * version (<ksdk version>), which loadProjectOption reads back into peSdkLoadedBuildVersion.
	 * The repository getters may trigger a manifest parse while saving.
	 */
	@Override
	public boolean saveProjectOption(@NonNull Element options) {
		if (getSdkSourceFilesDirectory () != null){
			UtilsXML.writeElement(options, SDK_SOURCE_FILES_DIRECTORY, getSdkSourceFilesDirectory () );
		}
		if (getSdkLibraryModes () != null)
			UtilsXML.writeList(options, SDK_LIBRARY_MODES,new ArrayList<String>(getSdkLibraryModes ()) );
		if (getSdkBuildVersionValue() != null)
			UtilsXML.writeElement(options, SDK_VERSION_VALUE,getSdkBuildVersionValue () );
		if (getManifestSdkRepoName () != null)
			UtilsXML.writeElement(options, SDK_REPOSITORY_NAME, getManifestSdkRepoName() );
		if (getManifestSdkRepoId() != null)
			UtilsXML.writeElement(options, SDK_REPOSITORY_ID, getManifestSdkRepoId() );
		return true;
	}

	/**
	 * Build version and repository name as read from saved options;
	 * allProjectOptionsLoadedFromDisk and projectLoadCompleted use them, and a null build version
	 * marks the project as not using an SDK.
	 */
	@Nullable
	String peSdkLoadedBuildVersion;
	@Nullable
	String peSdkLoadedRepositoryName;
	
	/**
	 * Called once per saved option element; returns true for the elements this extender owns. The
	 * saved directory is used only when no CDT variable is set and it is not the literal
	 * ${PROJECT_KSDK_PATH} macro, so the shadow only ever holds a path or another macro.
	 */
	@Override
	public boolean loadProjectOption(@NonNull Element elementItem, @NonNull Element options) {
		String attributeName = elementItem.getName ();
		String attributeValue = elementItem.getTextTrim ();
		if (attributeName.equals (SDK_SOURCE_FILES_DIRECTORY)){
			if (getSdkSourceFilesDirectory() == null && !PROJECT_KSDK_PATH_MACRO.equals(attributeValue)){
				sdkDirectoryShadow = attributeValue;
			}
			return true;
		}	
		else if (attributeName.equals (SDK_LIBRARY_MODES)){
			// The list is read from the whole options element, not from elementItem.
			sdkLibraryModes = UtilsXML.loadList(options, SDK_LIBRARY_MODES); /* List<String> */
			return true;
		}
		else if (attributeName.equals (SDK_VERSION_VALUE)){
			// The lazy load uses whatever directory is known at this point, so the order of
			// options in the saved file matters; a parse that finds no API version is retried by a
			// later getter.
			manifestLazyLoad();
			peSdkLoadedBuildVersion = attributeValue;
			return true;
		}
		else if (attributeName.equals (SDK_REPOSITORY_NAME)){
			manifestLazyLoad();
			peSdkLoadedRepositoryName = attributeValue;
			return true;
		}
		else if (attributeName.equals (SDK_REPOSITORY_ID)){
			// The saved repository id is not kept; the id always comes from the manifest.
			manifestLazyLoad();
			return true;
		}
		return false;
	}

	/**
	 * In headless mode it only prints the warning, leaving both flags false as reset by the
	 * caller. Otherwise syncExec blocks until the user answers. The default button is index 1,
	 * "Skip loading", which marks all components as unsupported, while "Continue loading" allows
	 * loading different component versions.
	 */
	private void beforeImportValidationMessage (
			@NonNull final String projectSdkVersion,
			@NonNull final String repositoryName) {
		if (Logging.isHeadLessMode()) {
			System.out.println(MessageFormat.format(KsdkMessages.PEProjectExtender_BeforeImportMessageBox_Message,
				this.projectLoc.getEclipseProject().getName(), projectSdkVersion, repositoryName));
		}
		else{
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					final MessageDialog messageBox =
							new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Title,
											projectLoc.getEclipseProject().getName()), 
											null,
											MessageFormat.format(KsdkMessages.PEProjectExtender_BeforeImportMessageBox_Message,
													projectLoc.getEclipseProject().getName(),
													projectSdkVersion, repositoryName),
													MessageDialog.WARNING, new String[]{"Continue loading", "Skip loading"}, 1);
					final int rc = messageBox.open();
					if (rc == 0){ // continue loading
						loadDifferentComponentVersionAutomatically = true;
						allComponentsLoadedAsUnsupported = false;
					}
					else{
						allComponentsLoadedAsUnsupported = true;
						loadDifferentComponentVersionAutomatically = false;
					}
				}
			});
		}
	}
	/**
	 * Set only by beforeImportValidationMessage; reset to false at each
	 * allProjectOptionsLoadedFromDisk.
	 */
	protected boolean loadDifferentComponentVersionAutomatically = false;
	public boolean isLoadedDifferentComponentVersionAutomatically (){
		return loadDifferentComponentVersionAutomatically;
	}

	/**
	 * When true, projectLoadCompleted returns early and shows no further SDK messages.
	 */
	protected boolean allComponentsLoadedAsUnsupported = false;
	public boolean isAllComponentsLoadedAsUnsupported (){
		return allComponentsLoadedAsUnsupported;
	}

	/**
	 * Runs after all options are loaded. It does nothing in quiet mode, when frozen, or when no
	 * SDK version was saved. The saved repository name is preferred; without it the name is
	 * derived from the version prefix. The dialog appears only when the repository center has no
	 * repository by that name.
	 */
	@Override
	public void allProjectOptionsLoadedFromDisk() {
		if (MessageBoxDialog.isQuietMode() || projectLoc == null || projectLoc.isCodeGenerationFrozen())
			return;
		loadDifferentComponentVersionAutomatically = false;
		allComponentsLoadedAsUnsupported = false;
		// the loaded SDK version/repository name must refer to an installed repository
		String loadedSdkVersion = peSdkLoadedBuildVersion;
		if (loadedSdkVersion == null)
			return;
		String checkSdkRepositoryName = peSdkLoadedRepositoryName;
		// Example: a saved "1.2.0-x" with no name maps to "KSDK 1.2.0". A version such as "1.3.0"
		// with no saved name trips the assert only when assertions are enabled; otherwise it
		// returns silently.
		if (checkSdkRepositoryName == null){ // derive repo name from version
			if (loadedSdkVersion.startsWith("1.0.0") || loadedSdkVersion.startsWith("1.1.0"))
				checkSdkRepositoryName = PEProjectExtenderSDK.KSDK_1_1_REPOSITORY_NAME;
			else if (loadedSdkVersion.startsWith("1.2.0"))
				checkSdkRepositoryName = PEProjectExtenderSDK.KSDK_1_2_0_REPOSITORY_NAME;
			else {	
				assert false;
				return;
			}
		}
		assert checkSdkRepositoryName != null;
		final IComponentRepositoryCenter repositoryCenter = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter();
		if (repositoryCenter.findRepositoryByName(checkSdkRepositoryName) == null){
			// issue a MessageBox
			beforeImportValidationMessage (loadedSdkVersion, checkSdkRepositoryName);
		}
	}

	@NonNull
	@Override
	public String getID() {
		return EXTENDER_ID;
	}

	/**
	 * Parses from the currently resolved directory, and only if the cache is empty or has no API
	 * version.
	 */
	public void manifestLazyLoad() {
		manifestLazyLoad (getSdkSourceFilesDirectoryAbsolutePath ());
	}

	/**
	 * Builds a full descriptor from one SDK root and returns it without changing any instance. If
	 * MultipleManifestLoader finds a primary manifest, its <ksdk> header and sections are read,
	 * then every *_manifest.xml found two directory levels below the root is merged into the same
	 * builders. If not, a legacy version file supplies only the version.
	 */
	@NonNull
	public static SdkManifestDescriptor manifestLoad(@Nullable String sdkSourceFilesAbsolutePath) {
		
		SdkManifestDescriptor.Builder manifestDescriptorBuilder = new SdkManifestDescriptor.Builder();
		SdkDevicesDescriptor.Builder devicesDescriptorBuilder = new SdkDevicesDescriptor.Builder();
		SdkComponentsDescriptor.Builder componentsDescriptorBuilder = new SdkComponentsDescriptor.Builder();
		SdkBoardsDescriptor.Builder boardsDescriptorBuilder = new SdkBoardsDescriptor.Builder();
		SdkToolchainsDescriptor.Builder toolchainsDescriptorBuilder = new SdkToolchainsDescriptor.Builder();
		
		String additionalManifestRepoOverridedId = null;
		String additionalManifestRepoOverridedName = null;
		String additionalManifestSdkVersion = null;
		String additionalManifestSdkRepoName = null;
		String additionalManifestSdkRepoID = null;
		Document doc = MultipleManifestLoader.getManifestDocument(sdkSourceFilesAbsolutePath);
		File[] fileNamesArrayAdditional;
		FilenameFilter fileNameFilter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith("_manifest.xml"))
					return true;
				else
					return false;
			}
		};
		List<File> dirAdditional = new ArrayList<File>();
		Element element;
		if (doc != null) {
			String sdkVersionNumber = null;
			element = doc.getRootElement().getChild(KSDK_TAG);
			if (element != null){
				additionalManifestSdkVersion = element.getAttributeValue(VERSION_ATTR);
				// Repository name, id and API version are read only when <ksdk> has a version
				// attribute; without it they stay null even if present.
				if (additionalManifestSdkVersion != null){
					manifestDescriptorBuilder.setSdkBuildVersionValue(additionalManifestSdkVersion);
					
					additionalManifestSdkRepoName = element.getAttributeValue(NAME_TAG);
					additionalManifestSdkRepoID = element.getAttributeValue(ID_ATTR);
					
					/* overriding of Repository name and ID */
					element = doc.getRootElement().getChild(SECTION_COMPONENTS_TAG);	
					// A <components> element with id or for attributes overrides the repository id
					// or name taken from <ksdk>.
					if (element != null){
						additionalManifestRepoOverridedId = element.getAttributeValue(ID_ATTR);
						additionalManifestRepoOverridedName = element.getAttributeValue(FOR_ATTR);
					}
					element = doc.getRootElement().getChild(API_TAG);
					if (element != null){
						if ( element.getAttributeValue(VERSION_ATTR) != null){
							sdkVersionNumber = element.getAttributeValue(VERSION_ATTR);
							manifestDescriptorBuilder.setSdkVersionNumber(sdkVersionNumber);
						}
					}
				}
			}
			// Legacy handling in loadComponents and loadDevices is enabled only for API version
			// "1.0.0-GA"; it is false when no API version was read.
			boolean sdk10 = "1.0.0-GA".equals(sdkVersionNumber);
			if (doc.getRootElement().getAttributeValue(KSDK_FORMAT_VERSION_ATTR) != null){
				manifestDescriptorBuilder.setManifestFormatVersion(doc.getRootElement().getAttributeValue(KSDK_FORMAT_VERSION_ATTR));
			}
			// Sections of the primary document are loaded first, so entries from additional
			// manifests are added after them in the same builders.
			loadElements(doc, manifestDescriptorBuilder, devicesDescriptorBuilder, componentsDescriptorBuilder, boardsDescriptorBuilder,
					toolchainsDescriptorBuilder, sdk10);
///////////////////// Pick Additional Manifest ////////////////////////

			dirAdditional.add(new File(sdkSourceFilesAbsolutePath));
			// Two levels give only the grandchildren of the root: root/a/b/x_manifest.xml is
			// found, but root/a/y_manifest.xml and files in the root itself are not.
			List<File> dirs = directoriesSearch(dirAdditional, 2);
			if (dirs != null) {
				for (File directory : dirs) {
					fileNamesArrayAdditional = directory.listFiles(fileNameFilter);
					if (fileNamesArrayAdditional != null) {
						for (int i = 0; i < fileNamesArrayAdditional.length;i++) {
							// A file that fails to parse is reported by xmlLoader and skipped; the
							// rest still load.
							Document addManifestdoc = xmlLoader (fileNamesArrayAdditional[i]);
							if (addManifestdoc != null) {
								loadElements(addManifestdoc, manifestDescriptorBuilder, devicesDescriptorBuilder,
										componentsDescriptorBuilder,
										boardsDescriptorBuilder,
										toolchainsDescriptorBuilder,
										sdk10);
							}
						}
					}
				}
			}
///////////////// End of Additional Manifest Scanning ///////////////

		} else { // no XML
			// Without a primary manifest, the root attribute version of
			// doc/Kinetis_SDK_Version.xml serves as both API version and build version, and no
			// devices, components, boards, toolchains or repository data are loaded.
			String xmlFileNameV1p0 = "Kinetis_SDK_Version.xml";
			File xmlFileObsolete = new File(sdkSourceFilesAbsolutePath + File.separator + "doc" + File.separator, xmlFileNameV1p0);
			if (xmlFileObsolete.exists()) {
				doc = null;
				SAXBuilder jdomBuilder = newSaxBuilder();
				try {
					doc = jdomBuilder.build(xmlFileObsolete);
				} catch (JDOMException e) {
					e.printStackTrace();
					doc = null;
				} catch (IOException e) {
					e.printStackTrace();
					doc = null;
				}
				if (doc != null) {
					manifestDescriptorBuilder.setSdkVersionNumber(doc.getRootElement().getAttributeValue(VERSION_ATTR));
					manifestDescriptorBuilder.setSdkBuildVersionValue(doc.getRootElement().getAttributeValue(VERSION_ATTR));
				}
			}
		}
		// Devices are built before the repository fields are settled because the 1.3 naming scheme
		// below appends the device full names.
		SdkDevicesDescriptor sdkDevicesDescriptor = devicesDescriptorBuilder.build ();
		// process Additional manifest
		if (additionalManifestRepoOverridedId != null){
			additionalManifestSdkRepoID = additionalManifestRepoOverridedId;
		}
		else if (additionalManifestSdkVersion != null && additionalManifestSdkRepoName != null && additionalManifestSdkRepoID != null && sdkDevicesDescriptor != null){
			// Used only when no <components> override exists and <ksdk> gave version, name and id.
			// Example: version "1.3.0", id "SDK13", devices {"DEV1"} gives "SDK13_DEV1"; any other
			// version returns null and the <ksdk> id is kept.
			String repoIdV13 = getSdk13RepositoryFromDeviceName (additionalManifestSdkVersion, additionalManifestSdkRepoName, additionalManifestSdkRepoID, sdkDevicesDescriptor.getSdkDeviceFullNames(), false);
			if (repoIdV13 != null){
				additionalManifestSdkRepoID = repoIdV13;
			}					
		}
		if (additionalManifestRepoOverridedName != null){
			additionalManifestSdkRepoName = additionalManifestRepoOverridedName;
		}
		else if (additionalManifestSdkVersion != null && additionalManifestSdkRepoName != null && additionalManifestSdkRepoID != null && sdkDevicesDescriptor != null){
			String repoNameV13 = getSdk13RepositoryFromDeviceName (additionalManifestSdkVersion, additionalManifestSdkRepoName, additionalManifestSdkRepoID, sdkDevicesDescriptor.getSdkDeviceFullNames(), true);
			if (repoNameV13 != null){
				additionalManifestSdkRepoName = repoNameV13;
			}					
		}
		// set Repository ID and name
		if (additionalManifestSdkRepoID != null){
			manifestDescriptorBuilder.setSdkRepoId(additionalManifestSdkRepoID);
		}
		if (additionalManifestSdkRepoName != null){
			manifestDescriptorBuilder.setSdkRepoName(additionalManifestSdkRepoName);
		}
				
		// The root directory is recorded even when null, and the boards, toolchains and components
		// descriptors are always set, though possibly empty.
		manifestDescriptorBuilder.setSdkRootDirectory(sdkSourceFilesAbsolutePath);
		manifestDescriptorBuilder.setSdkBoardsDescriptor(boardsDescriptorBuilder.build());
		manifestDescriptorBuilder.setSdkToolchainsDescriptor(toolchainsDescriptorBuilder.build());
		if (sdkDevicesDescriptor != null){
			manifestDescriptorBuilder.setSdkDevicesDescriptor(sdkDevicesDescriptor);
		}
		manifestDescriptorBuilder.setSdkComponentsDescriptor(componentsDescriptorBuilder.build());
		return manifestDescriptorBuilder.build();
	}
	
	/*
	 *  Repository name is determined from devices supported.
	 *  @param repoName  - if TRUE the repository name is built, otherwise the repository ID
	 *  @return repository name or ID based on repoName value.
	 */
	@Nullable
	static String getSdk13RepositoryFromDeviceName (@NonNull String version, @NonNull String repositoryName,
			@NonNull String repositoryId, @NonNull Set<String> fullDeviceNames, boolean repoName){
		// Returns null for versions not starting "1.3." and for sets of 64 or more devices. The
		// separator is a space for names and an underscore for ids: name "SDK 1.3" with {"A","B"}
		// gives "SDK 1.3 A B", in the set's iteration order. An empty set returns the base name or
		// id unchanged.
		if (version == null || !version.startsWith("1.3."))
			return null;
		String repo = "";
		String indentChar = "";
		if (repoName){
			repo = repositoryName;
			indentChar = " ";
		}
		else{
			repo = repositoryId;
			indentChar = "_";
		}
		if (repo == null || fullDeviceNames.size() >= 64)
			return null;
		String repoNameSuffix = "";
		for (String name:fullDeviceNames){
			repoNameSuffix += indentChar + name;
		}
		return repo + repoNameSuffix;
	}

	/**
	 * Each of the five sections is optional; missing ones are skipped, and later documents add to
	 * the same builders.
	 */
	private static void loadElements(@NonNull Document doc,
			@NonNull SdkManifestDescriptor.Builder manifestDescriptorBuilder,
			@NonNull SdkDevicesDescriptor.Builder devicesDescriptorBuilder,
			@NonNull SdkComponentsDescriptor.Builder componentsDescriptorBuilder,
			@NonNull SdkBoardsDescriptor.Builder boardsDescriptorBuilder,
			@NonNull SdkToolchainsDescriptor.Builder toolchainsDescriptorBuilder,
			boolean sdk10) {
		Element element;
		
		element = doc.getRootElement().getChild(SECTION_COMPONENTS_TAG);
		if (element != null){
			loadComponents(element, componentsDescriptorBuilder, sdk10);
		}
		
		element = doc.getRootElement().getChild(SECTION_DEVICES_TAG);
		if (element != null){
			loadDevices(element, devicesDescriptorBuilder, sdk10);
		}
		
		element = doc.getRootElement().getChild(SECTION_COMPILERS_TAG);
		if (element != null){
			loadCompilers(element, manifestDescriptorBuilder);
		}
		
		element = doc.getRootElement().getChild(SECTION_TOOLCHAINS_TAG);
		if (element != null){
			loadToolchains(element, toolchainsDescriptorBuilder);
		}
		
		element = doc.getRootElement().getChild(SECTION_BOARDS_TAG);
		if (element != null){
			loadBoards(element, boardsDescriptorBuilder);
		}
	}

	/**
	 * A descriptor without an API version counts as not loaded, so a failed or legacy-less parse
	 * is repeated on each call until a version is found.
	 */
	private void manifestLazyLoad (@Nullable String sdkSourceFilesAbsolutePath){
		if (sdkManifestDescriptor == null || sdkManifestDescriptor.getSdkVersionNumber() == null){
			sdkManifestDescriptor = manifestLoad (sdkSourceFilesAbsolutePath);
		}
	}
	
	/**
	 * Each pass replaces the list with the subdirectories of the previous level, so only the
	 * deepest level is returned, not the intermediate ones; zero or negative levels return the
	 * input unchanged.
	 */
	@Nullable
	public static List<File> directoriesSearch(@Nullable List<File> dirList, int numberOflevels) {
		if (dirList != null) {
			for (int i = 0; i < numberOflevels; i++) {
				dirList = directoriesSearch(dirList);
			}
			return dirList;
		}
		return dirList;
	}

	@NonNull
	public static List<File> directoriesSearch(@Nullable List<File> dirList) {
		List<File> allDirs = new ArrayList<File>();
		if (dirList != null) {
			for (File singleDir : dirList) {
				String[] names = singleDir.list();
				if (names != null) {
					for (String name : names){
						File subDir = new File(singleDir.getAbsolutePath() + File.separator + name);
						if (subDir.isDirectory()) {
							allDirs.add(subDir);
						}
					}
				}
			}
			return allDirs;
		}
		return allDirs;
	}

	/* XML parser which does not resolve external entities */
	@NonNull
	private static SAXBuilder newSaxBuilder () {
		SAXBuilder jdomBuilder = new SAXBuilder();
		jdomBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		jdomBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return jdomBuilder;
	}

	/**
	 * Returns null for a null file or when parsing fails; failures are printed, not thrown.
	 */
	static Document xmlLoader (@Nullable File file) {
		Document doc = null;
		if (file != null) {
			SAXBuilder jdomBuilder = newSaxBuilder();
			try {
				doc = jdomBuilder.build(file);
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return doc;
		}
		return doc;
	}

	/**
	 * Reads a legacy source entry whose whole location is in one value attribute, splits it into
	 * directory and file mask, and applies fixed renames for known legacy paths before adding a
	 * source with an empty type.
	 */
	private static void loadSdk_1_0_Component(
			@NonNull Element elemSource,
			@NonNull Collection<SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource> componentSources) {
		String value = elemSource.getAttributeValue("value");
		if (value != null) {
			value = UtilsFile.convertToOSPathFormat (value);
			int lastIndexOfSeparator = value.lastIndexOf(File.separatorChar);
			int lastIndexOfSrc = value.lastIndexOf("src");
			// When "src" occurs inside the last path segment, a separator is inserted after it,
			// e.g. "drivers/srcfoo.c" becomes "drivers/src/foo.c" with the OS separator, so the
			// path ends at src.
			if (lastIndexOfSrc > lastIndexOfSeparator){ // add path separator after src *.... -> /src/...
				value = value.substring(0, lastIndexOfSrc + "src".length())
						+ File.separator
						+ value.substring(lastIndexOfSrc + "src".length());
			}
			String path = UtilsFile.getFilePath(value);
			String fileMask = UtilsFile.getFileNameWithExtension(value);
			// handle weird fsl_sim_hal_$[device].* -> fsl_sim_hal_*.*
			if (fileMask.equals("fsl_sim_hal_$[device].*"))
				fileMask = "fsl_sim_hal_*.*";
			// handle weird hw_timer directory -> hwtimer 
			if (path.contains("hw_timer")) {				
				path = path.replaceAll("hw_timer", "hwtimer");
			}
			// handle weird clock\src directory -> clock\$[device]" 
			if (path.contains("clock\\src")) {				
				// Matches only backslash-separated paths and rewrites clock\src to
				// clock\$[device]; the extra backslashes escape both the regex and the
				// replacement's dollar sign.
				path = path.replaceAll("clock\\\\src", "clock\\\\\\$[device]");
			}
			// handle: platform/drivers/can/*.h ->
			/* <source path="platform/drivers/can/common" mask="*.*" /> */
			if (path.equals("platform\\drivers\\can\\*.h")){
				// For this path, a common directory source with mask *.* is added in addition to
				// the entry added below, not instead of it.
				componentSources.add(new SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource.Builder("platform\\drivers\\can\\common", "*.*","").build());
			}
			componentSources.add(new SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource.Builder(path, fileMask,"").build());
		}
	}
	
	/**
	 * A component is registered only with name, type and at least one source. Each <files> child
	 * of a <source> that has path and type gives one source entry, so a source without <files>
	 * adds nothing. Sources lacking path or type are skipped, except in legacy mode, where their
	 * value attribute is used.
	 */
	private static void loadComponents(
			@Nullable Element components,
			@NonNull SdkComponentsDescriptor.Builder sdkComponentsDescriptorBuilder, boolean sdk10) {
		
		if (components == null || components.getChildren(COMPONENT_TAG) == null){
			return;
		}
		if (components.getChildren(COMPONENT_TAG) != null){
			Iterator<?> iter = components.getChildren(COMPONENT_TAG).iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				String apiVersion = null;
				final String componentName = elem.getAttributeValue(NAME_TAG);
				final String componentType = elem.getAttributeValue("type");				
				if (componentType != null && componentName != null){
					// api_version is read only when the component has both name and type;
					// otherwise it stays null, though the component is then not registered anyway.
					if ( elem.getAttributeValue("api_version") != null){
						apiVersion = elem.getAttributeValue("api_version");
					}

				}
				ArrayList<SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource> componentSources = new ArrayList<SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource>();
				if (elem.getChildren("source") != null){
					Iterator<?> iterSources = elem.getChildren("source").iterator();
					while (iterSources.hasNext()) {
						Element elemSource = (Element) iterSources.next();
						if (elemSource.getAttributeValue("path") == null || elemSource.getAttributeValue("type") == null){
							if (sdk10){ // handle SDK_V1.0 components
								loadSdk_1_0_Component(elemSource, componentSources); // tag: "value"
							}
								continue;
						}
						if (elemSource.getChildren("files") != null){
							Iterator<?> iterFiles = elemSource.getChildren("files").iterator();
							while (iterFiles.hasNext()) {
								Element elemFiles = (Element) iterFiles.next();
								
								String type = UtilsText.safeString(elemSource.getAttributeValue("type"));
								String path = UtilsText.safeString(elemSource.getAttributeValue("path"));
								String mask = UtilsText.safeString(elemFiles.getAttributeValue("mask"));
								SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource.Builder componentSourceBuilder = new SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource.Builder(path,mask, type);
								componentSourceBuilder.setVariant(UtilsText.safeString(elemSource.getAttributeValue("variant")));
								componentSourceBuilder.setCompiler(UtilsText.safeString(elemSource.getAttributeValue("compiler")));
								componentSourceBuilder.setCore(UtilsText.safeString(elemSource.getAttributeValue("core")));
								componentSources.add(componentSourceBuilder.build());
							}
						}
					}
				}
				//add toolchains
				SdkToolchainsDescriptor.Builder componentToolchainsBuilder = new SdkToolchainsDescriptor.Builder();
				// Toolchains nested inside the component are parsed separately; an empty result is
				// passed as null, so components without toolchains carry none.
				loadToolchains(elem.getChild(SECTION_TOOLCHAINS_TAG), componentToolchainsBuilder);
				SdkToolchainsDescriptor componentToolchains = componentToolchainsBuilder.build();
				SdkToolchainsDescriptor componentToolchainsOrNull =
						(componentToolchains.getSdkToolchainDescriptors().isEmpty()) ? null : componentToolchains;

				if (!componentSources.isEmpty() && componentType != null && componentName != null){
					sdkComponentsDescriptorBuilder.setSdkComponentSources(componentName, componentType,apiVersion, componentSources, componentToolchainsOrNull);
				}
			}
		}
	}

	/**
	 * A device is added only when it has at least one named package and a full_name attribute.
	 * Core and FPU are optional; FPU is true only for a case-insensitive "true".
	 */
	private static void loadDevices(
			@Nullable Element devices,
			@NonNull SdkDevicesDescriptor.Builder sdkDevicesDescriptorBuilder,
			boolean sdk10) {
		
		if (devices == null || devices.getChildren(DEVICE_TAG) == null){
			return;
		}
		if (devices.getChildren(DEVICE_TAG) != null){
			Iterator<?> iter = devices.getChildren(DEVICE_TAG).iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				ArrayList<String> packageList = new ArrayList<String>();
				String core = null;
				boolean floatingPointUnit = false;
				if (elem.getChildren("package") != null){
					Iterator<?> iterPackages = elem.getChildren("package").iterator();
					while (iterPackages.hasNext()) {
						Element elemPackage = (Element) iterPackages.next();
						if (elemPackage.getAttributeValue(NAME_TAG) != null){
							packageList.add (elemPackage.getAttributeValue(NAME_TAG));
						}
					}
				}
				final Element coreElement = elem.getChild("core");
				if (coreElement != null){
					core = coreElement.getAttributeValue(NAME_TAG);
					String fpu = coreElement.getAttributeValue ("fpu");
					floatingPointUnit = "true".equalsIgnoreCase(fpu);
				}
				if (packageList == null || packageList.isEmpty ())
					continue;
				String deviceFullName = elem.getAttributeValue(DEVICE_FULL_NAME_ATTR);
				if (deviceFullName != null) {
					String deviceName = elem.getAttributeValue(NAME_TAG);
						// In legacy mode this one manifest pair gets its full name replaced with
						// the value on the next line; all other devices keep theirs.
						if (sdk10 && deviceFullName.equals("MKV31F128xxx12") && 
							deviceName != null && deviceName.equals("MKV31F12810")){ // repair device full name for MKV31F12810
							deviceFullName = "MKV31F128xxx10";
						}
						SdkDeviceDescriptor.Builder deviceBuilder = new SdkDeviceDescriptor.Builder(deviceFullName);
						deviceBuilder.setName(deviceName);
						deviceBuilder.setPackageNames(packageList);
						deviceBuilder.setCore(core);
						deviceBuilder.setFPU(floatingPointUnit);
						sdkDevicesDescriptorBuilder.addSdkDeviceDescriptor(deviceBuilder.build());
				} // if name != null
			}
		}
	}

	/**
	 * Boards need both name and package; id becomes the pex name, user_name may be null, and each
	 * source child with a value attribute adds one board source.
	 */
	private static void loadBoards(
			@Nullable Element boards,
			@NonNull SdkBoardsDescriptor.Builder boardsBuilder) {
		
		if (boards == null || boards.getChildren(BOARD_TAG) == null){
			return;
		}
		if (boards.getChildren(BOARD_TAG) != null){
			Iterator<?> iter = boards.getChildren(BOARD_TAG).iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				final String name = elem.getAttributeValue(NAME_TAG);
				final String packageName = elem.getAttributeValue("package");
				if (name == null || packageName == null)
					continue;
				String pexName = elem.getAttributeValue(ID_ATTR);
				String userName = elem.getAttributeValue("user_name");
				SdkBoardsDescriptor.SdkBoardDescriptor.Builder board = new SdkBoardsDescriptor.SdkBoardDescriptor.Builder(name, packageName);
				board.setPexName (pexName);
				board.setUserName(userName);
				final List<?> sourceElements = elem.getChildren("source");
				if (sourceElements != null) {
					final Iterator<?> sourceElementIterator = sourceElements.iterator();
					while (sourceElementIterator.hasNext()) {
						Element sourceElement = (Element) sourceElementIterator.next();
						final String sourceElementValue = sourceElement.getAttributeValue("value");
						if (sourceElementValue != null) {
							board.addBoardSource(sourceElementValue);
						}
					}
				}
				boardsBuilder.addBoard (board);
			}
		}
		
	}

	/**
	 * A toolchain is added only with name, user_name, ids and compiler. ids is split on single
	 * spaces, so "a b" gives ["a","b"], while two spaces in a row leave an empty id.
	 */
	private static void loadToolchains(@Nullable Element toolchains,
			@NonNull SdkToolchainsDescriptor.Builder toolchainsBuilder) {
		if (toolchains == null || toolchains.getChildren(TOOLCHAIN_TAG) == null) { 
			return;
		}
		if (toolchains.getChildren(TOOLCHAIN_TAG) != null) {
			Iterator<?> iter = toolchains.getChildren(TOOLCHAIN_TAG).iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				final String name = elem.getAttributeValue(NAME_TAG);
				final String userName = elem.getAttributeValue("user_name");
				final String idAttribute = elem.getAttributeValue("ids");
				final String compiler = elem.getAttributeValue(COMPILER_TAG);
				if (name == null || userName == null || idAttribute == null || compiler == null)
					continue;
				String []ids = idAttribute.split(" ");
				assert ids != null;
				SdkToolchainsDescriptor.SdkToolchainDescriptor.Builder toolchain = new SdkToolchainsDescriptor.SdkToolchainDescriptor.Builder(name, compiler, userName, ids);
				Collection<SdkOption> options = loadOptions (elem);
				toolchain.addOptions(options);
				toolchainsBuilder.addSdkToolchain(toolchain);
			}
		}
	}
	
	@NonNull
	private static Collection<SdkOption> loadOptions (@Nullable Element optionsElement){
		Collection<SdkOption> options = new ArrayList<SdkOption> ();
		if (optionsElement == null)
			return options;
		final List<?> optionElements = optionsElement.getChildren("option");
		if (optionElements != null) {
			Iterator<?> optionElementsIterator = optionElements.iterator();
			while (optionElementsIterator.hasNext()) {
				Element optionElement = (Element) optionElementsIterator.next();
				String optionName = optionElement.getAttributeValue("user_name");
				String optionId = optionElement.getAttributeValue(ID_ATTR);
				String optionType = optionElement.getAttributeValue("type");
				String optionVariantList = optionElement.getAttributeValue("variants");

				final List<?> valueElements = optionElement.getChildren("value");
				if (valueElements != null && optionVariantList != null) {
					String[] values = new String[valueElements.size()];
					for (int i = 0; i < valueElements.size(); i++) {
						values[i] = ((Element) (valueElements.get(i))).getText();
					}
					String []variants = optionVariantList.split(" ");
					if (optionName != null && optionId != null && optionType != null && variants != null && values.length > 0){
						SdkOption option = new SdkOption(optionId, optionName, values, optionType, variants);
						options.add(option);
						}
					}
				}
		}
		return options;
	}

	/**
	 * Collects the name of every compiler that has one and adds them to the manifest only when at
	 * least one was found.
	 */
	private static void loadCompilers(@Nullable Element compilers,
			@NonNull SdkManifestDescriptor.Builder sdkManifestDescriptorBuilder) {
		if (compilers == null || compilers.getChildren(COMPILER_TAG) == null){
			return;
		}
		if (compilers.getChildren(COMPILER_TAG) != null){
			Iterator<?> iter = compilers.getChildren(COMPILER_TAG).iterator();
			ArrayList<String> compilerList = new ArrayList<String>();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				if (elem.getAttributeValue(NAME_TAG) != null){
					compilerList.add (elem.getAttributeValue(NAME_TAG));
				}
			}
			if (compilerList != null && !compilerList.isEmpty ())
				sdkManifestDescriptorBuilder.addCompilers(compilerList);
		}
	}

	/********** External methods ************************************/
	
	public static @NonNull final String PROJECT_KSDK_PATH = "PROJECT_KSDK_PATH";
	/**
	 * Resolves to "${PROJECT_KSDK_PATH}"; loadProjectOption never copies this literal into the
	 * shadow.
	 */
	public static @NonNull final  String PROJECT_KSDK_PATH_MACRO = "${"+PROJECT_KSDK_PATH+"}";
	@Nullable
	public String getSdkSourceFilesDirectoryAbsolutePath (){
		BuildSettingsReader settingsReader = new BuildSettingsReader(this.projectLoc.getEclipseProject());
		String sdkPath = settingsReader.resolveStringVariable(PROJECT_KSDK_PATH);
		String sdkDirectoryShadowLoc = sdkDirectoryShadow;
		if (sdkPath == null && sdkDirectoryShadowLoc != null){
			
			if (sdkDirectoryShadowLoc.equals("${PROJECT_LOC}/SDK") ||
					sdkDirectoryShadowLoc.equals("${PROJECT_LOC}\\SDK")){
				return this.projectLoc.getEclipseProject().getLocation().toString() + "/" + "SDK";
			}
			sdkPath = sdkDirectoryShadowLoc.startsWith ("${") ? 
					settingsReader.resolveStringVariable(sdkDirectoryShadowLoc) : sdkDirectoryShadowLoc;
		}
		return sdkPath;
	} // getSdkSourceFilesDirectoryAbsolutePath
	/**
	 * True only when the lazily loaded manifest has a device with this exact full name.
	 */
	public boolean isProcessorSupportedByFullName(@NonNull String deviceFullName){
		manifestLazyLoad();
		if (sdkManifestDescriptor != null && deviceFullName != null && sdkManifestDescriptor.getDeviceByFullName(deviceFullName) != null)
			return true;
		else
			return false;
	}
	/**
	 * True only when the lazily loaded manifest has a device listing this package name.
	 */
	public boolean isProcessorSupportedByPackageName(@NonNull String packageName){
		manifestLazyLoad();
		if (sdkManifestDescriptor != null && packageName != null && sdkManifestDescriptor.getDeviceByPackageName(packageName) != null)
			return true;
		else
			return false;
	}
	@Nullable
	public String getSdkBuildVersionValue () {	// <ksdk version="...">
		manifestLazyLoad ();
		return sdkManifestDescriptor != null ?  sdkManifestDescriptor.getSdkBuildVersionValue () : null;
	}
	/**
	 *
	 * @return repo id from manifest, or null
	 */
	@Nullable
	public String getManifestSdkRepoId () {
		manifestLazyLoad ();
		return sdkManifestDescriptor != null ?  sdkManifestDescriptor.getSdkRepositoryId() : null;
	}
	/**
	 *
	 * @return repo name from manifest, or null
	 */
	@Nullable
	public String getManifestSdkRepoName () {
		manifestLazyLoad ();
		return sdkManifestDescriptor != null ?  sdkManifestDescriptor.getSdkRepositoryName() : null;
	}

	/**
	 *
	 * @return repo name from manifest, or KSDK 1.1 repository name if not set
	 */
	@NonNull
	public String getManifestSdkRepoNameInternal4PEx (){
		// Never null: a manifest without a repository name is treated as the SDK 1.1 repository.
		String repositoryName = getManifestSdkRepoName();
		return repositoryName == null ? KSDK_1_1_REPOSITORY_NAME : repositoryName;
	}
	/**
	 *
	 * @return Repo Name from manifest, if not set returns KSDK <version>; null if no version
	 */
	@Nullable
	public String getManifestSdkRepoName4PEx () {
		// Example: build version "1.2.0" with no manifest repository name gives "KSDK 1.2.0";
		// without a build version it gives null even if a name exists.
		String buildV = getSdkBuildVersionValue();
		if (buildV != null){
			return getManifestSdkRepoName() == null ? "KSDK " + getSdkBuildVersionValue() : getManifestSdkRepoName();
		}
		return buildV;
	}

	/**
	 *
	 * @return api 'version' attribute
	 */
	@Nullable
	public String getSdkVersionValue () {
		manifestLazyLoad ();
		return sdkManifestDescriptor != null ?  sdkManifestDescriptor.getSdkVersionNumber () : null;
	}

	/**
	 * Guards against re-entry while the CDT variable is written: a nested call on the same thread
	 * returns at once, leaving the cache clearing to the outer call.
	 */
	private boolean dirInChange = false;

	/**
	 * Null is ignored. The shadow is updated first, the CDT variable is written only when it
	 * differs, and the cached manifest is then dropped, so the next getter parses the SDK at the
	 * new path.
	 */
	public void setSdkSourceFilesDirectory(@Nullable String value) {
		if (value == null)
			return;
		sdkDirectoryShadow = value;
		BuildSettingsReader settingsreader = new BuildSettingsReader(this.projectLoc.getEclipseProject());
		String cdtVar = settingsreader.getCdtStringVariable(PROJECT_KSDK_PATH);
		if (value == null || !value.equals(cdtVar)) {
			synchronized (this) {
				if (dirInChange == false) {
					try {
						dirInChange = true;
						settingsreader.setCdtStringVariable(PROJECT_KSDK_PATH, value, false);
					} finally {
						dirInChange = false;
					}
				} else {
					return;
				}
			}
		}
		sdkManifestDescriptor = null;
	}

	@Nullable
	public String getCdtStringVariable (){
		BuildSettingsReader settingsReader = new BuildSettingsReader(this.projectLoc.getEclipseProject());
		return settingsReader.getCdtStringVariable (PROJECT_KSDK_PATH);
	}
	/** Returns String with CDT variable, which corresponds to PROJECT_KSDK_PATH variable
	 *
	 *  WARNING: Cannot be used for compilation. Use getSdkSourceFilesDirectoryAbsolutePath ()
	 */
	@Nullable
	public String getSdkSourceFilesDirectory() {
		// E.g. ${PROJECT_KSDK_PATH}
		String variable = getCdtStringVariable();
		if (variable == null) // not set
			return sdkDirectoryShadow;
		return variable;
	}

	/**
	 * Null is ignored, so modes can't be cleared this way; the given list is stored as is.
	 */
	public void setSdkLibraryModes(@Nullable List<String> listOfModes) {
		if (listOfModes == null)
			return;
		sdkLibraryModes = listOfModes;
	}

	@Nullable
	public List<String> getSdkLibraryModes() {
		// The view is backed by the stored list, so later changes to that list show through it.
		return sdkLibraryModes == null ? null : Collections.unmodifiableList(sdkLibraryModes); // read-only view
	}

	/**
	 * Returns the cache as it is, without loading; it may be null before any lazy-loading getter
	 * has run.
	 */
	@Nullable
	public SdkManifestDescriptor getSdkManifestDescriptor(){
		return sdkManifestDescriptor;
	}

	/**
	 * The text uses the API version, not the build version; null when no manifest version is
	 * known.
	 */
	public @Nullable String getProjectDescriptinForExport (){
		String sdkVersion = getSdkVersionValue ();
		if (sdkVersion != null)
			return "Project created for SDK " + sdkVersion + ".";
		return null;
	}
	
	/**
	 * Skips null names and the literal "RELEASE_NAME". The dialog runs asynchronously: Yes
	 * switches the project to the manifest's repository through PEProjectOptionsSDK, No opens the
	 * SDK property page, and Cancel does nothing.
	 */
	private void openImportMessageWithRepoAndPreference (@Nullable final ProjectPE projectLocPE, 
			@Nullable final String cpuDBRepoName){
		if (projectLocPE == null || cpuDBRepoName == null || cpuDBRepoName.equals("RELEASE_NAME"))
			return;
		if (projectLocPE.getEclipseProject() == null)
			return;
		if (Logging.isHeadLessMode()) {
			System.out.println(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Message,
					cpuDBRepoName, getManifestSdkRepoName4PEx()));
		}
		else{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					final MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_WARNING);
					messageBox.setMessage(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Message,
							cpuDBRepoName, getManifestSdkRepoName4PEx()));
					messageBox.setText(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Title,
							projectLocPE.getEclipseProject().getName()));
					final int rc = messageBox.open();
					if (rc == SWT.YES){
						PEProjectOptionsSDK.switchRepositoryHandler(projectLocPE, getManifestSdkRepoNameInternal4PEx(), null, true);
					}
					else if (rc == SWT.NO) { // open Project Preferences dialog
						final PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, projectLoc.getEclipseProject(),
								KSDK_SPECIFIC_MENU_PLUGIN_ID, null, null);
						dialog.open();
					}
				}
			});
		}
	}

	/**
	 * A reduced variant for when the manifest's repository is not installed: Yes opens the SDK
	 * property page, No does nothing.
	 */
	private void openImportMessageWithPreferenceOnly (@Nullable final ProjectPE projectLocPE,
			@Nullable final String cpuDBRepoName) {
		if (projectLocPE == null || cpuDBRepoName == null || cpuDBRepoName.equals("RELEASE_NAME"))
			return;
		if (projectLocPE.getEclipseProject() == null)
			return;

		if (Logging.isHeadLessMode()) {
			System.out.println(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBoxReduced_Message,
					cpuDBRepoName, getManifestSdkRepoName4PEx()));
		}
		else{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					final MessageBox messageBox =
							new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									SWT.YES | SWT.NO | SWT.ICON_WARNING);
					messageBox.setMessage(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBoxReduced_Message,
							cpuDBRepoName, getManifestSdkRepoName4PEx()));
					messageBox.setText(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Title,
							projectLocPE.getEclipseProject().getName()));
					final int rc = messageBox.open();
					if (rc == SWT.YES) { // open Project Preferences dialog
						final PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, projectLoc.getEclipseProject(),
								KSDK_SPECIFIC_MENU_PLUGIN_ID, null, null);
						dialog.open();
					}
				}
			});
		}
	}

	@Nullable
	public static String getRepoNameFromCpuVariable (@Nullable CPU cpu) {
		if (cpu != null) {
			String variableValue = cpu.getScriptVariable("PEx_OriginSDKRepositoryNameInDb");
			return variableValue == null ? "KSDK 1.1" : variableValue;
		}
		return null;
	}

	/**
	 * True when any feature equals "SDK_SUPPORT" exactly; null or empty collections give false.
	 */
	boolean isSdkCpu (@Nullable Collection<String> features){
		if (features != null) {
			for (String feature : features) {
				if (feature.equals("SDK_SUPPORT"))
					return true;
			}
		}
		return false;
	}
	
	@NonNull
	public static String getRepoIdFromCpuDb (@Nullable Map<String, Integer> featureMap){
		String cpuDBRepoId = "KSDK110";
		if (featureMap != null){ // try find in CPUdb
			for (Map.Entry<String, Integer> entry : featureMap.entrySet ()){
				if (entry.getKey ().startsWith ("KSDK_VERSION_") &&
						!(entry.getKey().startsWith ("KSDK_VERSION_MAJOR") ||
								entry.getKey().startsWith ("KSDK_VERSION_MINOR"))
						){
					cpuDBRepoId = entry.getKey ();
					cpuDBRepoId = cpuDBRepoId.substring("KSDK_VERSION_".length());
					break;
				}
			} // for
		}
		return cpuDBRepoId;
	}
	
	/**
	 * Runs after loading. It returns early for frozen projects, after the user chose to skip
	 * loading, in quiet mode, and for projects without a saved SDK version. Configuration problems
	 * take priority; only when there are none is the CPU database repository compared with the
	 * manifest's.
	 */
	public void projectLoadCompleted() {
		if (projectLoc.isCodeGenerationFrozen()){
			return;
		}
		if (allComponentsLoadedAsUnsupported){
			return;
		}
		if (MessageBoxDialog.isQuietMode())
			return; // all messages are suppressed
		if (peSdkLoadedBuildVersion == null)
			return; // non SDK
		/* Check configuration issues */
		Collection<String> problems = getConfigurationProblems();
		// Headless mode prints each problem. Otherwise a dialog asks: No freezes generation, and
		// any other answer opens the SDK property page.
		if (problems != null && !problems.isEmpty()){
			if (Logging.isHeadLessMode()) {
				for (final String problem : problems){
					System.out.println(problem);
				}
			} else{
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						final MessageBox messageBox = new MessageBox(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
								SWT.YES | SWT.NO | SWT.ICON_QUESTION);
						messageBox.setMessage(KsdkMessages.PEProjectExtender_MessageBox_Message);
						messageBox.setText(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Title,
								projectLoc.getEclipseProject().getName()));
						final int rc = messageBox.open();
						// Freezing stores "true" in the project's options and rechecks the project
						// so the frozen state takes effect during startup.
						if (rc == SWT.NO){//  freeze code generation
							if (projectLoc instanceof ProjectPE){
								ProjectPE projectLocPE = (ProjectPEclient)projectLoc;
								projectLocPE.GeneratedCodeFrozen = "true";
								projectLocPE.updatePEOptions();
								projectLoc.checkProject(); // check project again (now during startup)
							}
						} else { // open Project Preferences dialog
							final PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, projectLoc.getEclipseProject(),
									KSDK_SPECIFIC_MENU_PLUGIN_ID, null, null);
							dialog.open();
						}
					}
				});
			}
			
		}
		else{ /* No configuration issues, offer different SDK version instead */
			
			if (this.projectLoc.getActiveCpu() != null){
				CPU activeCpu = projectLoc.getActiveCpu();
				Map<String, Integer> featureMap = PEProjectOptionsSDK.getIntegerFeatures (activeCpu);
				// A CPU without a KSDK_VERSION_MAJOR feature is compared by repository name;
				// projects whose manifest resolves to the SDK 1.1 repository get no message.
				if (!featureMap.containsKey ("KSDK_VERSION_MAJOR")){
					if (!getManifestSdkRepoNameInternal4PEx().equals(KSDK_1_1_REPOSITORY_NAME)) {// no message for SDK 1.1 projects
						// If the manifest's repository is installed, the user is offered a switch
						// to it; otherwise only the property page is offered.
						if (PEProjectOptionsSDK.isRepositoryAvailablebyName(getManifestSdkRepoNameInternal4PEx())) {
							// open Warning MessageBox
							if (this.projectLoc instanceof ProjectPE){
								ProjectPE projectLocPE = (ProjectPEclient)this.projectLoc;
								if (!MessageBoxDialog.isQuietMode ())
									openImportMessageWithRepoAndPreference(projectLocPE, getRepoNameFromCpuVariable(activeCpu));
							}
						}
						else{
							// use old dialog, which says: change properties
							if (this.projectLoc instanceof ProjectPE){
								ProjectPE projectLocPE = (ProjectPEclient)this.projectLoc;
								if (!MessageBoxDialog.isQuietMode ())
									openImportMessageWithPreferenceOnly(projectLocPE, getRepoNameFromCpuVariable(activeCpu));
							}
						}
					}
				}
				else { // some version
					/* "Imports SDK ..." message is necessary? */
					final String projectRepoId = getManifestSdkRepoId ();
					// For versioned CPUs, a mismatch means the feature map has no key
					// "KSDK_VERSION_" plus the manifest's repository id; e.g. id "X120" needs key
					// "KSDK_VERSION_X120".
					if (!featureMap.containsKey ("KSDK_VERSION_"+projectRepoId)) {
						if (PEProjectOptionsSDK.isRepositoryAvailablebyName(getManifestSdkRepoNameInternal4PEx())) {
							// open Warning MessageBox
							if (this.projectLoc instanceof ProjectPE){
								ProjectPE projectLocPE = (ProjectPEclient)this.projectLoc;
								if (!MessageBoxDialog.isQuietMode ())
									openImportMessageWithRepoAndPreference(projectLocPE, getRepoNameFromCpuVariable(activeCpu));
							}
						}
						else{
							// use old dialog, which says: change properties
							if (this.projectLoc instanceof ProjectPE){
								ProjectPE projectLocPE = (ProjectPEclient)this.projectLoc;
								if (!MessageBoxDialog.isQuietMode ())
									openImportMessageWithPreferenceOnly(projectLocPE, getRepoNameFromCpuVariable(activeCpu));
							}
						}
					}
				}
			} else {
				// have we unknown CPU ?
				ArrayList<CPU> cpusInProject = projectLoc.getCpus ();
				// With no active CPU, a message appears only when the first CPU is unsupported.
				// The runnable is posted even in headless mode, where it prints and freezes
				// generation; quiet mode freezes without asking, and in a dialog only OK freezes.
				if (cpusInProject != null && cpusInProject.size () > 0 && cpusInProject.get(0).isUnsupported()){
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							int rc = SWT.CANCEL;
							if (Logging.isHeadLessMode()) {
								final String title = KsdkMessages.PEProjectExtender_ImportMessageBoxError_Message;
								System.out.println(title);
								rc = SWT.OK;
							} else {
								if (!MessageBoxDialog.isQuietMode ()){
									final MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_ERROR);
									messageBox.setMessage(KsdkMessages.PEProjectExtender_ImportMessageBoxError_Message);
									messageBox.setText(MessageFormat.format(KsdkMessages.PEProjectExtender_ImportMessageBox_Title,
											projectLoc.getEclipseProject().getName()));
									rc = messageBox.open();
								}
								else
									rc = SWT.OK;
							}
							if (rc == SWT.OK){//  freeze code generation
								if (projectLoc instanceof ProjectPE){
									ProjectPE projectLocPE = (ProjectPEclient)projectLoc;
									projectLocPE.GeneratedCodeFrozen = "true";
									projectLocPE.updatePEOptions();
									projectLoc.checkProject(); // check project again (now during startup)
								}
							}
						}
					});
				}
			} // else
		}
	}
	
	/**
	 * Strips a trailing "_4SDK", e.g. "ABC_4SDK" becomes "ABC". With no active CPU the result is
	 * false. When neither side has SDK_SUPPORT it is true, and when only one side has it, false.
	 * When both have it, the repository ids from both feature maps must match and the stripped
	 * name must be a device full name in the manifest.
	 */
	public boolean isProcessorApplicableForTheProject (@NonNull IComponentReference processorCompRef,
			@NonNull String processorName)
	{
		if (processorCompRef != null){
			/* pick-up a proper processor name */
			String processorNameLoc = processorName;
			if (processorName.endsWith(_4SDK)) {
				processorNameLoc = processorName.substring(0, processorName.length() - _4SDK.length());
			}

			final CPU activeCpu = projectLoc.getActiveCpu();
			if (activeCpu != null){
				final Collection<String> featureMapFromComponentLibrary = PEProjectOptionsSDK.getStringFeatures(processorCompRef);
				final Collection<String> featureMapFromProject = PEProjectOptionsSDK.getStringFeatures(activeCpu);
				if (!isSdkCpu(featureMapFromComponentLibrary) && !isSdkCpu(featureMapFromProject) ){
					return true;
				}
				else if (isSdkCpu(featureMapFromComponentLibrary) && isSdkCpu(featureMapFromProject)) {
					String repoIdInProject = getRepoIdFromCpuDb(PEProjectOptionsSDK.getIntegerFeatures (activeCpu));
					String repoIdInComponentLibrary = getRepoIdFromCpuDb (PEProjectOptionsSDK.getIntegerFeatures (processorCompRef));
					if (repoIdInComponentLibrary.equals(repoIdInProject) && processorNameLoc != null && isProcessorSupportedByFullName (processorNameLoc)) {
						return true;
					}
				}
				
			}

		}
		return false;
	}
}

/*
 * Scans the workspace for C/C++ projects that use the GNU ARM cross C compiler and either rewrites
 * their SDK include paths to use a PROJECT_KSDK_PATH build variable or, when that variable points
 * to a missing directory, opens the project's build-variable property page. earlyStartup schedules
 * a delayed system job, unless Rap.isActive(). The job visits each accessible project, asks the
 * user in a blocking dialog on the UI thread, and schedules one per-project job for each accepted
 * action. The volatile upgradeAll and skipAll flags carry the dialog's "do for all" choice from
 * one project to the next. A marker file under .settings makes later scans skip a project once it
 * has been handled or declined.
 */
package com.lorridor.sdk.legacy;

import com.lorridor.core.compiler.BuildSettingsReader;
import com.lorridor.ui.dialogs.ShellProvider;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.runtime.JobsHelper;
import com.lorridor.utils.runtime.Rap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Runs as a workbench startup hook. The same instance's flags are shared by the scan job and by
 * the runnables its dialogs run on the UI thread.
 */
public class LegacyProjectUpdater implements IStartup {

	/**
	 * Confirmation dialog with a "do for all" toggle. Its Yes, No and Cancel buttons come from
	 * getButtonLabels, which replaces the OK/Cancel labels given to the constructor.
	 */
	static class MsgDialog extends MessageDialogWithToggle {
		public MsgDialog(Shell parentShell, String dialogTitle, Image image,
				String message, int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex, String toggleMessage, boolean toggleState) {
			super(parentShell, dialogTitle, image, message, dialogImageType,
					dialogButtonLabels, defaultIndex, toggleMessage, toggleState);
		}

		/**
		 * Builds and opens the dialog and returns it, so callers can read the return code and
		 * toggle state once open() returns.
		 */
		public static MsgDialog open(int kind, Shell parent,
				String title, String message, String toggleMessage,
				boolean toggleState, IPreferenceStore store, String key, int style) {
			MsgDialog dialog = new MsgDialog(parent, title, null, message, kind,
					new String[] { "OK", "Cancel" }, 0, toggleMessage,
					toggleState);

			// Only the SWT.SHEET bit of style is kept and added to the default shell style. Both
			// callers pass SWT.NONE, which adds nothing.
			final int shellStyle = style & SWT.SHEET;
			dialog.setShellStyle(dialog.getShellStyle() | shellStyle);
			// Both callers pass a null store and key, so the toggle state is not persisted.
			dialog.setPrefStore(store);
			dialog.setPrefKey(key);
			dialog.open();
			return dialog;
		}

		protected String[] getButtonLabels() {
			return new String[] { JFaceResources.getString("yes"),
					JFaceResources.getString("no"),
					JFaceResources.getString("cancel") };
		}
	}

	/**
	 * Selects what a per-project job does: rewrite the include paths, or open the variables page
	 * for a path that does not resolve.
	 */
	enum ProjectJobType {
		UPGRADE_LEGACY, FIX_KSDK_PATH
	}

	/**
	 * The marker file is .settings/com.lorridor.sdk.legacy.legacyprojectupdater.prefs. If
	 * it exists, the project is skipped, whatever its content.
	 */
	@NonNull
	static final String PROJECT_PROCESSED_RESOURCE_NAME = LegacyProjectUpdater.class.getCanonicalName().toLowerCase() + ".prefs";
	
	@NonNull
	static final String PREF_KEY = LegacyProjectUpdater.class.getSimpleName() + ".dialog";
	
	/**
	 * CDT option id of the C compiler include-path list that upgradeLegacySdk rewrites.
	 */
	@NonNull
	static final String ILG_OPTION_C_COMPILER_INCLUDE_PATHS = "ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.include.paths";

	/**
	 * CDT option id of the preprocessor define list that getCpuId searches.
	 */
	@NonNull
	static final String ILG_OPTION_C_COMPILER_DEFS = "ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.defs";
	
	/**
	 * Answers from the invalid-path dialog. The _ALL values mean the toggle was checked.
	 */
	enum DialogAnswerEnum{YES,YES_ALL,NO, NO_ALL,CANCEL};

	/**
	 * Once either flag is true, later projects are handled without asking: upgradeAll accepts
	 * them, and skipAll declines and marks them. The flags are written on the UI thread and read
	 * by the scan job, hence volatile.
	 */
	protected volatile boolean upgradeAll = false;
	protected volatile boolean skipAll = false;

	public LegacyProjectUpdater() {
	}

	@Override
	public void earlyStartup() {
		
		// Under RAP the startup scan is not run, but the drag-and-drop detector is still installed
		// below.
		if(!Rap.isActive()){
			startUpgradeJob();
		}
		installWorkspaceListeners();
	}

	/**
	 * Adds new listener instances on each call. The imported-project detector is added only
	 * outside RAP; the SDK drag-and-drop detector is added in both cases.
	 */
	public static void installWorkspaceListeners() {

		if(!Rap.isActive()){
			LegacyProjectImportedDetector legacyProjectImportedDetector = new LegacyProjectImportedDetector();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(legacyProjectImportedDetector);
		}

		SdkFilesDragDropDetector sdkFilesDragDropDetector = new SdkFilesDragDropDetector();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(sdkFilesDragDropDetector);

	}

	public void startUpgradeJob() {
		Job job = new Job(Messages.LegacyProjectUpdater_JobName) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				assert monitor != null;

				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

				if (root == null)
					return Status.CANCEL_STATUS;

				IProject[] projects = root.getProjects();
				monitor.beginTask(Messages.LegacyProjectUpdater_JobName,projects.length);
				// Projects skipped by the continue statements below report no work, so progress
				// can stop short of the total.
				for (IProject project : projects) {

					if (!project.isAccessible()){
						continue;
					}
					
					// Only projects with the CDT C or C++ nature get past this check. The marker
					// check comes next, so handled projects are not read again.
					if(!hasCorCCNature(project)){
						continue;
					}

					if(shouldSkipProject(project)){
						continue;
					}

					// Projects that match isItLegacySdk get the include-path upgrade. Other
					// projects are checked for a PROJECT_KSDK_PATH variable that does not resolve
					// to an existing directory.
					if(isItLegacySdk(project)){
						boolean upgrade = false;
						// With either flag set, no dialog is shown. upgradeAll schedules the
						// upgrade, while skipAll leaves upgrade false so the project gets marked.
						// The dialog itself may set the flags or cancel the monitor.
						if(!skipAll && !upgradeAll){
							upgrade = askForLegacyProjectUpgrade(monitor,project);
						}
						// Cancel in the dialog marks the monitor canceled, which ends the scan
						// here without marking this project.
						if(monitor.isCanceled()){
							return Status.CANCEL_STATUS;
						}
						if(upgradeAll || upgrade){
							scheduleProjectUpgrade(project,ProjectJobType.UPGRADE_LEGACY);
						}else{
							// Declined projects get the marker file, so they are not asked about
							// again.
							setSkipProject(project,monitor);
						}
					}else{
						// Projects that have a LorriDor.pe file are not checked for an invalid
						// path.
						if(!isPExEnabledProject(project) && hasInvalidSdkPath(project)){
							boolean openPrefs = false;
							if(!skipAll && !upgradeAll){
								DialogAnswerEnum answer = askForOpeningPreferences(monitor,project);
								// NO_ALL and YES_ALL set the shared flag and then fall through to
								// NO and YES, so the current project is handled as for a single
								// answer.
								switch (answer) {
								case CANCEL:
									return Status.CANCEL_STATUS;
								case NO_ALL:
									skipAll = true;
								case NO:
									break;
								case YES_ALL:
									upgradeAll = true;
								case YES:
									openPrefs = true;
									break;
								}
							}
							if(monitor.isCanceled()){
								return Status.CANCEL_STATUS;
							}
							if(upgradeAll || openPrefs){
								scheduleProjectUpgrade(project,ProjectJobType.FIX_KSDK_PATH);
							}else{
								setSkipProject(project,monitor);
							}
						}
					}
					monitor.worked(1);
				}
				return Status.OK_STATUS;
			}
		};

		// A system job does not show in the progress views. The scan starts no earlier than 10000
		// ms after scheduling.
		job.setSystem(true);
		job.schedule(10000);
	}

	@NonNull
	protected Job scheduleProjectUpgrade(@NonNull final IProject project,ProjectJobType jobType) {
		Job job = new Job(Messages.LegacyProjectUpdater_ProjectJobName + project.getName()){
			@Override
			public boolean belongsTo(Object family) {
				// Every job made here belongs to the family named by this class's canonical name,
				// which the conflict count below uses to ignore sibling per-project jobs.
				if(LegacyProjectUpdater.class.getCanonicalName().equals(family)){
					return true;
				}
				return super.belongsTo(family);
			}

			@Override
			protected IStatus run(IProgressMonitor monitorSubJob) {
				assert(monitorSubJob != null);
				
				// State is read again when the job runs, so a project that no longer needs the
				// action is left alone and gets no marker.
				switch (jobType) {
				case UPGRADE_LEGACY:
					if(!isItLegacySdk(project)){
						return Status.OK_STATUS;
					}
					break;
				case FIX_KSDK_PATH:
					if(!hasInvalidSdkPath(project)){
						return Status.OK_STATUS;
					}
					break;
				}

				//Wait until all conflicting jobs have finished
				Collection<Job> activeJobs = JobsHelper.getActiveJobs();
				int conflictingJobs = 0;
				for(Job job : activeJobs){

					if(job.belongsTo(LegacyProjectUpdater.class.getCanonicalName())){
						continue;
					}

					// Jobs with no rule, or whose rule does not conflict with this job's
					// workspace-root rule, are not counted.
					if(job.getRule() == null || !job.getRule().isConflicting(getRule())){
						continue;
					}

					conflictingJobs++;
				}

				// On any conflict the job queues itself again 2000 ms later and reports success,
				// so this run changes nothing.
				if(conflictingJobs > 0){
					schedule(2000);
					return Status.OK_STATUS;
				}

				switch (jobType) {
				case UPGRADE_LEGACY:
					upgradeLegacySdk(project,monitorSubJob);
					break;
				case FIX_KSDK_PATH:
					// The property page is opened on the UI thread. syncExec holds this job until
					// the runnable returns, and only then is the project marked so it is not
					// offered again.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							showSdkVariablesPreferences(project);
						}
					});
					setSkipProject(project,monitorSubJob);
					break;
				}
				
				return Status.OK_STATUS;
			}
		};

		// The workspace root rule conflicts with any rule that is a workspace resource, so this
		// job does not run alongside such jobs.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.setUser(true);
		job.setPriority(Job.DECORATE);

		//Schedule a job with a delay
		job.schedule(JobsHelper.getActiveJobs().size() > 2 ? 10000 : 0);

		return job;
	}

	/**
	 * Returns true when the project has the CDT C nature, the C++ nature, or both. A CoreException
	 * while reading the description gives false.
	 */
	protected boolean hasCorCCNature(@NonNull final IProject project) {
		try {
			final String[] natures = project.getDescription().getNatureIds();
			boolean hasCNature = false;
			boolean hasCCNature = false;
			for (int i = 0; i < natures.length; i++) {
				if(natures[i].equals("org.eclipse.cdt.core.cnature")){
					hasCNature = true;
				}
				if (natures[i].equals("org.eclipse.cdt.core.ccnature")) {
					hasCCNature = true;
				}
			}
			if(!hasCCNature && !hasCNature){
				return false;
			}
		} catch (CoreException e) {
			return false;
		}
		return true;
	}

	protected boolean shouldSkipProject(@NonNull final IProject project) {
		final IFile file = project.getFile(".settings/" + PROJECT_PROCESSED_RESOURCE_NAME);
		return file.exists();
	}

	/**
	 * Creates the marker with the content skip=true, forcing creation even when the resource is
	 * out of sync. Any CoreException is swallowed, so callers cannot tell whether marking worked.
	 */
	protected void setSkipProject(@NonNull final IProject project, @NonNull final IProgressMonitor monitor) {
		final IFile file = project.getFile(".settings/" + PROJECT_PROCESSED_RESOURCE_NAME);
		try {
			// If the marker already exists, create throws and the exception is ignored. The
			// project stays marked either way. A missing .settings folder is created first.
			final IFolder settings = project.getFolder(".settings");
			if(!settings.exists()){
				settings.create(true, true, monitor);
			}
			file.create(new ByteArrayInputStream("skip=true".getBytes()) ,true, monitor);
		} catch (CoreException e) {
		}
	}

	/**
	 * Reads the include paths, finds the SDK root, replaces it with ${PROJECT_KSDK_PATH} and
	 * stores the root as the project's PROJECT_KSDK_PATH variable. A null option list means
	 * nothing is changed or marked.
	 */
	protected void upgradeLegacySdk(@NonNull final IProject project, @NonNull final IProgressMonitor monitor) {
		BuildSettingsReader settingsReader = new BuildSettingsReader(project);
		String[] includePaths = settingsReader.readStringListOption(ILG_OPTION_C_COMPILER_INCLUDE_PATHS);
		if(includePaths == null){
			return;
		}
		String sdkPath = detectSdkPath(project, includePaths);

		// A detected path equal to the variable reference means the paths already use the
		// variable.
		if("${PROJECT_KSDK_PATH}".equals(sdkPath)){
			//Nothing to do
			return;
		}

		// When no SDK path is found, the project is left unmarked and is examined again at the
		// next startup scan.
		if(sdkPath != null){

			for(int i=0; i<includePaths.length;i++){
				// Every occurrence is replaced. For example, with sdkPath C:/sdk the entry
				// "\"C:/sdk/platform/CMSIS/Include\"" becomes
				// "\"${PROJECT_KSDK_PATH}/platform/CMSIS/Include\"".
				includePaths[i] = includePaths[i].replace(sdkPath, "${PROJECT_KSDK_PATH}");
			}

			settingsReader.setCdtStringVariable("PROJECT_KSDK_PATH", sdkPath, false);
			// Build info is saved only when writing the option returns true, but the project is
			// marked either way.
			if(settingsReader.writeStringListOption(ILG_OPTION_C_COMPILER_INCLUDE_PATHS, includePaths)){
				settingsReader.saveBuildInfo(true);
			}

			setSkipProject(project, monitor);
		}
	}

	/**
	 * Prefers the SdkSourceFilesDirectory element of LorriDor.pe and falls back to the include
	 * paths. Returns null when neither gives a path.
	 */
	protected String detectSdkPath(@NonNull final IProject project, @NonNull String[] includePaths) {
		IFile peFile = project.getFile("LorriDor.pe");
		if(peFile.exists()){
			// The parser does not validate.
			SAXBuilder builder = new SAXBuilder(false);
			//Do not resolve external entities of the project file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try {
				InputStream in = peFile.getContents();
				try{
					@SuppressWarnings("resource")
					Document doc = builder.build(in);
					if(doc != null){
						Element root = doc.getRootElement();
						// The root element is not part of the path, so this reads root > PEproject
						// > Options > SdkSourceFilesDirectory. An empty text counts as missing.
						String[] nodeNames = {"PEproject","Options","SdkSourceFilesDirectory"};
						Element node = root;
						// Stops descending once a child is missing; node then stays null.
						for(String nodeName : nodeNames){
							if(node == null){
								break;
							}
							node = node.getChild(nodeName);
						}
						if(node != null && !node.getText().isEmpty()){
							return node.getText();
						}
					}
				}finally{
					in.close();
				}
			} catch (CoreException | JDOMException | IOException e) {
			}
		}
		
		// This fallback is used when the .pe file is missing, unreadable or lacks that element or its text.
		// The first matching include path wins. For example, "\"C:/sdk/platform/CMSIS/Include\""
		// gives C:/sdk.
		for(String path : includePaths){
			final int index = path.indexOf("/platform/CMSIS/Include");
			// index > 0 skips a match at the very start of the entry, which would leave an empty
			// root.
			if(index > 0){
				String sdkPath = path.substring(0, index);
				if(sdkPath.startsWith("\"")){
					sdkPath = sdkPath.substring(1);
				}
				return sdkPath;
			}
		}
		return null;
	}

	/**
	 * Legacy means the project uses the GNU ARM cross C compiler tool, has no PROJECT_KSDK_PATH
	 * variable, and defines a quoted CPU_ macro.
	 */
	protected boolean isItLegacySdk(@NonNull final IProject project) {
		BuildSettingsReader settingsReader = new BuildSettingsReader(project);

		String[] toolIds = settingsReader.getAllToolsIds();
		boolean gnuArmProject = false;
		for(String toolId : toolIds){
			// Stops at the first tool id that matches.
			gnuArmProject |= "ilg.gnuarmeclipse.managedbuild.cross.tool.c.compiler".equals(toolId);
			if(gnuArmProject)
				break;
		}

		if(!gnuArmProject){
			return false;
		}

		String ksdkVariable = settingsReader.getCdtStringVariable("PROJECT_KSDK_PATH");
		if(ksdkVariable != null){
			//Not legacy
			return false;
		}

		String cpuId = getCpuId(settingsReader);
		if(cpuId != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only tests whether LorriDor.pe exists at the project root.
	 */
	protected boolean isPExEnabledProject(@NonNull final IProject project) {
		IFile peFile = project.getFile("LorriDor.pe");
		return peFile.exists();
	}

	/**
	 * Has to run on the UI thread. Opens the project's CDT build-variables property page with no
	 * parent shell.
	 */
	protected void showSdkVariablesPreferences(IProject project) {
		assert(Display.getCurrent() != null);
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, project, "org.eclipse.cdt.managedbuilder.ui.properties.Page_Variables", null,null);

		dialog.open();
	}

	/**
	 * Returns false when the variable is undefined. Returns true when it is defined but resolves
	 * to null, or to a path that does not exist, such as a deleted folder.
	 */
	protected boolean hasInvalidSdkPath(@NonNull final IProject project) {
		BuildSettingsReader settingsReader = new BuildSettingsReader(project);
		String ksdkVariable = settingsReader.getCdtStringVariable("PROJECT_KSDK_PATH");
		if(ksdkVariable == null){
			//No variable set
			return false;
		}else{
			String directory = settingsReader.resolveStringVariable("PROJECT_KSDK_PATH");
			if(directory == null){
				return true;
			}else{
				File dir = new File(directory);
				if(!dir.exists()){
					return true;
				}else{
					return false;
				}
			}
		}
	}

	/**
	 * Returns the first define that starts with a double quote and CPU_, with that prefix and any
	 * trailing quote removed. For example, "\"CPU_ABC\"" gives ABC, while an unquoted CPU_ABC is
	 * not matched. Returns null if the list is missing or has no match.
	 */
	protected String getCpuId(@NonNull BuildSettingsReader settingsReader) {
		String[] preprocessorOptions = settingsReader.readStringListOption(ILG_OPTION_C_COMPILER_DEFS);
		if(preprocessorOptions == null){
			return null;
		}
		for(String optionEntry: preprocessorOptions){
			if(optionEntry.startsWith("\"CPU_")){
				return optionEntry.replaceAll("^\"CPU_|\"$", "");
			}
		}
		return null;
	}

	private boolean askForLegacyProjectUpgrade(@NonNull final IProgressMonitor monitor, @NonNull final IProject project) {
		// The one-element array lets the UI-thread runnable hand its answer back to this worker
		// thread. syncExec returns only after the runnable finishes.
		final boolean[] result = new boolean[1];
		result[0] = false;
		
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				
				MsgDialog dialog = MsgDialog.open(
						MessageDialog.CONFIRM,
						ShellProvider.getAnyShellParent(Display
								.getDefault()),
						Messages.LegacyProjectUpdater_DialogTitle,
						MessageFormat.format(
								Messages.LegacyProjectUpdater_DialogMessage,
								project.getName()),
						Messages.LegacyProjectUpdater_DoForAll, false, null,
						null, SWT.NONE);
				
				// Yes or OK means upgrade, and the toggle sets upgradeAll. No leaves the result
				// false, and the toggle sets skipAll. Cancel cancels the scan's monitor.
				switch (dialog.getReturnCode()) {
				case IDialogConstants.YES_ID:
				case IDialogConstants.OK_ID:
					upgradeAll = dialog.getToggleState();
					result[0] = true;
					break;
				case IDialogConstants.NO_ID:
					skipAll = dialog.getToggleState();
					break;
				case IDialogConstants.CANCEL_ID:
					monitor.setCanceled(true);
					break;
				default:
					assert (false);
				}
			}
		});
		return result[0];
	}

	/**
	 * Unlike askForLegacyProjectUpgrade, this leaves the shared flags alone and encodes the toggle
	 * in the returned answer for the caller to apply. The answer starts as NO, so an unmatched
	 * return code declines.
	 */
	protected static DialogAnswerEnum askForOpeningPreferences(@NonNull final IProgressMonitor monitor, @NonNull final IProject project) {
		final DialogAnswerEnum[] result = new DialogAnswerEnum[1];
		result[0] = DialogAnswerEnum.NO;

		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The message shows the variable's stored value, not its resolved path.
				BuildSettingsReader reader = new BuildSettingsReader(project);
				MsgDialog dialog = MsgDialog.open(
						MessageDialog.CONFIRM,
						ShellProvider.getAnyShellParent(null),
						MessageFormat.format(Messages.LegacyProjectUpdater_DialogTitleInvalidKSDKPath, project.getName()),
						MessageFormat.format(Messages.LegacyProjectUpdater_DialogMessageInvalidKSDKPath,reader.getCdtStringVariable("PROJECT_KSDK_PATH")),
						Messages.LegacyProjectUpdater_DoForAll, false, null,
						null, SWT.NONE);

				switch (dialog.getReturnCode()) {
				case IDialogConstants.YES_ID:
				case IDialogConstants.OK_ID:
					result[0] = dialog.getToggleState()? DialogAnswerEnum.YES_ALL: DialogAnswerEnum.YES;
					break;
				case IDialogConstants.NO_ID:
					result[0] = dialog.getToggleState()? DialogAnswerEnum.NO_ALL: DialogAnswerEnum.NO;
					break;
				case IDialogConstants.CANCEL_ID:
					result[0] = DialogAnswerEnum.CANCEL;
					monitor.setCanceled(true);
					break;
				default:
					assert (false);
				}
			}
		});
		return result[0];
	}
}

/*
 * Watches workspace changes and, when C source files are added to a project without PENature that
 * has PROJECT_KSDK_PATH set, works out which SDK include directories those files need and offers
 * to add them to the compiler include-path option. resourceChanged gathers added files from the
 * delta and hands them to a system job that runs processNewFiles. That method filters the files
 * and asks SdkModuleFinder for paths. It then shows a question dialog on the UI thread, and a
 * further job scoped to the project writes the settings. Two volatile flags are shared between the
 * UI thread and the listener, and they hold the user's "for all" choices for the life of this
 * instance.
 */
package com.lorridor.sdk.legacy;

import com.lorridor.core.PECoreActivator;
import com.lorridor.core.builder.PENature;
import com.lorridor.core.compiler.BuildSettingsReader;
import com.lorridor.core.kpsdk.preferences.PEProjectExtenderSDK;
import com.lorridor.core.kpsdk.preferences.SdkModuleFinder;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor;
import com.lorridor.ui.dialogs.ShellProvider;
import com.lorridor.ui.progress.UIJobHelper;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;

public class SdkFilesDragDropDetector implements IResourceChangeListener {

	@NonNull
	private static final String C_EXT = ".c";
	
	/**
	 * Set from the dialog toggle on a Yes answer. Once true, later batches skip the dialog and add
	 * paths straight away. It is volatile because the UI runnable writes it and other threads read
	 * it.
	 */
	protected volatile boolean addPathsForAll = false;
	/**
	 * Set from the dialog toggle on a No answer. Once true, resourceChanged ignores every later
	 * event for this listener.
	 */
	protected volatile boolean skipAll = false;

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (skipAll)
			return;
		
		switch (event.getType()) {
		// Only POST_CHANGE deltas are handled; any other event type leaves the switch with no
		// effect.
		case IResourceChangeEvent.POST_CHANGE:
			final IResourceDelta delta = event.getDelta();
			if (delta != null) {
				List<IFile> addedFiles = new ArrayList<>();
				processDelta(delta, addedFiles);
				if (!addedFiles.isEmpty()) {
					// Reading build settings and the SDK folder is moved off the notification
					// thread into a background job. setSystem keeps that job out of the
					// user-visible progress list.
					Job job = new Job (Messages.SdkFilesDragDropDetector_JobAnalyzeNewSources) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							processNewFiles(addedFiles);
							return Status.OK_STATUS;
						}
					};
					job.setSystem(true);
					job.schedule();
				}
			}
			break;
		}
	}

	/**
	 * Process resource delta and collect all new files
	 */
	private void processDelta(@NonNull IResourceDelta delta,
			@NonNull List<IFile> addedFiles) {
		
		// Recurses through the whole delta tree, so files added at any depth are collected. Added
		// folders are not collected themselves, but their children are. For example, dropping
		// folder drivers holding a.c and b.h yields a.c and b.h.
		final IResourceDelta[] affectedChildren = delta.getAffectedChildren();
		
		final int kind = delta.getKind();
		if (kind == IResourceDelta.ADDED) {
			IResource resource =  delta.getResource();
			if (!(resource instanceof IProject) && (resource instanceof IFile)) {
				IFile file = (IFile) resource;
				addedFiles.add(file);
			}
		}
		
		for (IResourceDelta oneDelta : affectedChildren) {
			assert oneDelta != null;
			processDelta(oneDelta, addedFiles);
		}
	}

	/**
	 * Detect new project files and offer to add paths to the
	 * build "include paths" setting.
	 */
	void processNewFiles(@NonNull List<IFile> files) {
		
		List<IFile> interestingFiles = new ArrayList<>();
		for (IFile file : files) {
			// Only names ending in ".c" count: "uart.c" is kept and "uart.h" is not.
			if (file.getName().endsWith(C_EXT)) {
				interestingFiles.add(file);
			} else if (".project".equals(file.getName())) {
				// the project file itself was added, nothing to do
				return;
			}
		}
		if (interestingFiles.isEmpty())
			return;
		
		// Bail out if we don't have enough info
		// All interesting files are checked against the project of the first one.
		IProject project = interestingFiles.get(0).getProject();
		LegacyProjectUpdater updater = new LegacyProjectUpdater ();
		BuildSettingsReader reader = new BuildSettingsReader(project);
		String ksdkVariable = reader.getCdtStringVariable("PROJECT_KSDK_PATH");
		if (ksdkVariable == null) {
			// not a KSDK project
			return;
		}
		
		// Check if the variable contains at least something
		String sdkRoot = reader.resolveStringVariable("PROJECT_KSDK_PATH");
		if (sdkRoot == null) {
			// doesn't have variables set
			return;
		}
		
		// Check SDK folder validity
		File sdkDirFile = new File (sdkRoot);
		if (!sdkDirFile.isDirectory()) {
			// SDK folder doesn't exists
			return;
		}
		
		// Get CPU id
		String cpuID = updater.getCpuId(reader);
		if (cpuID == null) {
			// cpu is not set
			return;
		}
		
		if (PENature.hasNature(project)) {
			// we got a nature, not a legacy project
			return;
		}
		
		// Files listed in the project's generated-file log are removed, so only files added
		// afterwards are considered.
		interestingFiles = filterFilesCreatedByNPW(project, interestingFiles);
		if (interestingFiles.isEmpty()) {
			return;
		}
		
		SdkManifestDescriptor sdkManifestDescriptor = PEProjectExtenderSDK.manifestLoad(sdkRoot);
		// The CPU id must name a device in the SDK manifest, otherwise nothing is offered.
		if (sdkManifestDescriptor.getDeviceByPackageName(cpuID) == null) {
			return;
		}
		
		// Detect needed paths
		Set<String> pathList = new HashSet<>();
		// The current include paths are read once, and any candidate already present is dropped.
		// The HashSet merges a path needed by several files into one entry.
		String[] oldPaths = reader.readStringListOption("ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.include.paths");
		for (IFile interestingFile : interestingFiles) {
			// Find path
			String fileName = interestingFile.getName();
			assert fileName != null;
			String paths[] = SdkModuleFinder.detectSdkPathsForModule(fileName,
					cpuID, sdkRoot, "gcc");
			if (paths != null) {
				for (String path : paths) {
					// Each SDK-relative path becomes a quoted variable reference. For example,
					// "a/b" becomes "${PROJECT_KSDK_PATH}/a/b" inside quotes, provided
					// convertToEclipsePathFormat leaves it unchanged.
					String newPath = new StringBuilder()
							.append("\"${")
							.append("PROJECT_KSDK_PATH")
							.append("}/")
							.append(UtilsFile.convertToEclipsePathFormat (path))
							.append("\"").toString();
					// Check if it's not in the current list
					if (UtilsText.indexOfString(oldPaths, newPath) == -1) {
						pathList.add(newPath);
					}
				}
			}
		}
		
		if (!pathList.isEmpty()) {
			final Display display = Display.getDefault();
			// Without a display no dialog can be shown, so no paths are added.
			if (display == null)
				return;
			
			UIJobHelper.runUIJobSystem(new Runnable() {
				
				@Override
				public void run() {
					boolean addPaths = false;
					if (!addPathsForAll) {
						MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(
								ShellProvider.getAnyShellParent(display),
								Messages.SdkFilesDragDropDetector_DialogTitle,
								MessageFormat.format(Messages.SdkFilesDragDropDetector_DialogMessage,
										UtilsText.join(pathList.toArray(new String [0]), "\n")),
								Messages.SdkFilesDragDropDetector_DialogDoForAll, false, null, null);
						switch (dialog.getReturnCode()) {
						case IDialogConstants.OK_ID:
						case IDialogConstants.YES_ID:
							addPathsForAll = dialog.getToggleState();
							addPaths = true;
							break;
						case IDialogConstants.CANCEL_ID:
						case IDialogConstants.NO_ID:
							skipAll = dialog.getToggleState();
							return;
						default:
							// Any other return code, such as closing the dialog, fails the
							// assertion. With assertions off, addPaths stays false and nothing is
							// written.
							assert false;
						}
					}
					
					if (addPaths || addPathsForAll) {
						// The write runs as a job with the project as its scheduling rule, so it
						// does not overlap other jobs holding that project.
						Job job = new Job(Messages.SdkFilesDragDropDetector_JobConfigureCompilerPaths) {
							
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								// Build info is saved only when modifyIncludePath returns true.
								if (reader.modifyIncludePath("ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.include.paths", null, pathList.toArray(new String [0]), false)) {
									reader.saveBuildInfo(true);
								}
								return Status.OK_STATUS;
							}
						};
						job.setRule(project);
						job.schedule();
					}
				}
			}, display);
		}
	}
	
	@NonNull
	private static List<IFile> filterFilesCreatedByNPW(@NonNull IProject project,
			@NonNull List<IFile> files) {
		
		Collection<IResource> npwFiles = null;
		
		// A failure to read the log is logged, and the unfiltered list is returned so the offer
		// still goes ahead.
		try {
			npwFiles = readFileSetLog (project);
		} catch (Exception e) {
			PECoreActivator.logError(e);
			return files;
		} 
		
		if ((npwFiles == null) || npwFiles.isEmpty()) {
			return files;
		}
		
		List<IFile> newList = new ArrayList<>(files.size());
		for (IFile file : files) {
			// Matching relies on resource handle equality, so a file is dropped when its project
			// path equals a logged entry.
			if (!npwFiles.contains(file)) {
				newList.add(file);
			}
		}
		return newList;
	}

	@Nullable
	static Collection<IResource> readFileSetLog(@NonNull IProject project) {
		// The log sits in the project root. When it is absent, null is returned and the caller
		// filters nothing.
		IFile file = project.getFile(".cwGeneratedFileSetLog");
		if ((file == null) || !file.exists())
			return null;
	
		InputStream stream = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			ArrayList<IResource> result = new ArrayList<>();
			stream = file.getContents();
			reader = new InputStreamReader(stream);
			bufferedReader = new BufferedReader(reader);
			String line = bufferedReader.readLine();
			while (line != null) {
				if (!line.isEmpty()) {
					// Each non-empty line is read as a project-relative portable path, such as
					// "src/main.c". Only entries that still exist are kept.
					IFile generatedFile = project.getFile(Path.fromPortableString(line));
					if ((generatedFile != null) && generatedFile.exists()) {
						result.add(generatedFile);
					}
				}
				line = bufferedReader.readLine();
			}
			return result;
		} catch (CoreException | IOException e) {
			PECoreActivator.logError(e);
		} finally {
			// The content stream is closed in every case, including after an error.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after a logged read error; callers treat null the same as an absent log.
		return null;
	}
}

/*
 * Listens for projects that appear in the workspace and, for each one, schedules a background
 * system job that checks whether the project needs migrating. The job drops inaccessible, non
 * C/C++ and skip-listed projects, then either offers to upgrade a legacy SDK project or offers to
 * fix an invalid SDK path, asking the user through a UI job and waiting for the answer. The
 * upgradeAll and skipAll flags are shared by every job, so a "for all" answer given once applies
 * to projects processed later.
 */
package com.lorridor.sdk.legacy;

import com.lorridor.sdk.legacy.LegacyProjectUpdater.DialogAnswerEnum;
import com.lorridor.sdk.legacy.LegacyProjectUpdater.MsgDialog;
import com.lorridor.sdk.legacy.LegacyProjectUpdater.ProjectJobType;
import com.lorridor.ui.dialogs.ShellProvider;
import com.lorridor.ui.progress.UIJobHelper;
import com.lorridor.utils.NonNull;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class LegacyProjectImportedDetector implements IResourceChangeListener {
	/**
	 * Volatile because dialogs write these on the UI thread while the jobs read them on worker
	 * threads.
	 */
	protected volatile boolean upgradeAll = false;
	protected volatile boolean skipAll = false;

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled; other types leave the switch untouched.
		switch (event.getType()) {

		// React to resource changes and look for newly added projects
		case IResourceChangeEvent.POST_CHANGE:
			IResource resource = event.getResource();
			if (resource instanceof IProject) {
				IProject project = (IProject) resource;
				processNewProject(project);
			}
			// Only direct children of the root delta are checked, and only those of kind ADDED, so
			// changes inside existing projects are ignored.
			IResourceDelta delta = event.getDelta();
			if (delta != null) {
				IResourceDelta[] affectedChildren = delta.getAffectedChildren();
				for (IResourceDelta oneDelta : affectedChildren) {
					if (oneDelta.getKind() == IResourceDelta.ADDED) {
						IResource iResource = oneDelta.getResource();
						if (iResource instanceof IProject) {
							IProject project = (IProject) iResource;
							processNewProject(project);
						}
					}
				}
			}
			break;
		}
	}

	protected void processNewProject(final @NonNull IProject project) {
		final Job job = new Job(Messages.LegacyProjectImportedDetector_JobProcessImportedProject) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// Once the user chose to skip all, every later job ends here before any check.
				if (skipAll) {
					return Status.OK_STATUS;
				}
				LegacyProjectUpdater updater = new LegacyProjectUpdater();

				// Check if project is accessible

				if (!project.isAccessible()) {
					return Status.OK_STATUS;
				}

				// Check if project has valid C/C++ nature

				if (!updater.hasCorCCNature(project)) {
					return Status.OK_STATUS;
				}

				// Check for skip list
				if (updater.shouldSkipProject(project)) {
					return Status.OK_STATUS;
				}

				// Check if it is legacy project
				if (updater.isItLegacySdk(project)) {
					// A one-element array lets the anonymous runnable write the answer back; it
					// starts true when upgradeAll is already set, and then no dialog is shown.
					final boolean[] upgrade = {upgradeAll};

					if (!upgradeAll) {
						UIJob askJob = UIJobHelper.runUIJobSystem(new Runnable() {
							public void run() {
								upgrade[0] = false;
								MsgDialog dialog = MsgDialog.open(MessageDialog.CONFIRM,
										ShellProvider.getAnyShellParent(Display.getDefault()),
										Messages.LegacyProjectUpdater_DialogTitle,
										MessageFormat.format(Messages.LegacyProjectUpdater_DialogMessage,
												project.getName()),
										Messages.LegacyProjectUpdater_DoForAll, false, null, null, SWT.NONE);

								// OK or YES upgrades this project and, with the toggle ticked, all
								// later ones; CANCEL leaves upgrade[0] false; NO upgrades nothing
								// and, with the toggle ticked, sets skipAll.
								switch (dialog.getReturnCode()) {
								case IDialogConstants.OK_ID:
								case IDialogConstants.YES_ID:
									upgradeAll = dialog.getToggleState();
									upgrade[0] = true;
									break;
								case IDialogConstants.CANCEL_ID:
									return;
								case IDialogConstants.NO_ID:
									skipAll = dialog.getToggleState();
									break;
								default:
									assert false;
								}
							}
						});
						try {
							// Blocks this worker until the dialog closes, so upgrade[0] is read
							// only after the user answered.
							askJob.join();
						} catch (InterruptedException e) {
						}
					}
					if (upgrade[0]) {
						// Run update
						updater.scheduleProjectUpgrade(project, ProjectJobType.UPGRADE_LEGACY);
					}
				} else if (!updater.isPExEnabledProject(project) && updater.hasInvalidSdkPath(project)) {
					final boolean[] openPrefs = {false};
					if (!upgradeAll) {
						UIJob askJob = UIJobHelper.runUIJobSystem(new Runnable() {
							public void run() {
								DialogAnswerEnum answer = LegacyProjectUpdater.askForOpeningPreferences(monitor,
										project);
								switch (answer) {
								case YES_ALL:
									upgradeAll = true;
									break;
								case NO_ALL:
									skipAll = true;
									break;
								default:
									break;
								}
								// Only YES and YES_ALL ask for the preferences; NO, NO_ALL and any
								// other answer leave openPrefs false.
								openPrefs[0] = (DialogAnswerEnum.YES.equals(answer) ||
										DialogAnswerEnum.YES_ALL.equals(answer));
							}
						});

						try {
							askJob.join();
						} catch (InterruptedException e) {
						}
					}
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// With upgradeAll already set no dialog was shown, and the path fix is
					// scheduled directly.
					if (upgradeAll || openPrefs[0]) {
						updater.scheduleProjectUpgrade(project, ProjectJobType.FIX_KSDK_PATH);
					}
				}

				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		// The workspace root rule keeps this job from running alongside jobs holding a conflicting
		// rule, and the 3000 ms delay starts the checks three seconds after the change.
		job.setRule(project.getWorkspace().getRoot());
		job.schedule(3000);
	}
}

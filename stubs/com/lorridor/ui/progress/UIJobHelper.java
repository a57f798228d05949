// Stand-in for the larger product's UI job helper (com.lorridor.ui.progress), which cannot be had.
package com.lorridor.ui.progress;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/** Runs a runnable on the UI thread as a scheduled system UIJob. */
public final class UIJobHelper {
    private UIJobHelper() {
    }

    public static @NonNull UIJob runUIJobSystem(@NonNull Runnable runnable) {
        return runUIJobSystem(runnable, null);
    }

    /** Schedules the job and returns it, so the caller may join() it. */
    public static @NonNull UIJob runUIJobSystem(@NonNull final Runnable runnable, @Nullable Display display) {
        UIJob job = new UIJob(display == null ? Display.getDefault() : display, "UI job") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                runnable.run();
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
        return job;
    }
}

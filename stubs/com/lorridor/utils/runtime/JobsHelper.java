// Stand-in for the larger product's job helper (com.lorridor.utils.runtime), which cannot be had.
package com.lorridor.utils.runtime;

import com.lorridor.utils.NonNull;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.jobs.Job;

/** Queries the Eclipse job manager. */
public final class JobsHelper {
    private JobsHelper() {
    }

    /** The jobs that are waiting, sleeping or running. */
    public static @NonNull Collection<Job> getActiveJobs() {
        return Arrays.asList(Job.getJobManager().find(null));
    }
}

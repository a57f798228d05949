// Stand-in for the larger product's job helper (com.lorridor.utils.runtime), which cannot be had.
package com.lorridor.utils.runtime;

import com.lorridor.utils.NonNull;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.jobs.Job;

/** Queries the Eclipse job manager. */
public final class JobsHelper {
    private JobsHelper() {
    }

    /** The jobs that are waiting or running; a sleeping job holds no rule. */
    public static @NonNull Collection<Job> getActiveJobs() {
        Collection<Job> active = new ArrayList<>();
        for (Job job : Job.getJobManager().find(null)) {
            if (job.getState() == Job.WAITING || job.getState() == Job.RUNNING) {
                active.add(job);
            }
        }
        return active;
    }
}

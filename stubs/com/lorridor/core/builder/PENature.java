// Stand-in for the code-generation core "PE" (com.lorridor.core.builder), which cannot be had: its project nature.
package com.lorridor.core.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** The nature of projects whose code the PE core generates. */
public final class PENature {
    public static final String NATURE_ID = "com.lorridor.core.peNature"; //$NON-NLS-1$

    private PENature() {
    }

    /** True when the project description lists the PE nature. */
    public static boolean hasNature(IProject project) {
        try {
            for (String nature : project.getDescription().getNatureIds()) {
                if (NATURE_ID.equals(nature)) {
                    return true;
                }
            }
        } catch (CoreException e) {
            // an unreadable description has no nature
        }
        return false;
    }
}

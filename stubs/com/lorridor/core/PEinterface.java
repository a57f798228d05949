// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: its project interface.
package com.lorridor.core;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;

/** Holds the interfaces the core hands to its extenders. */
public interface PEinterface {
    /** A loaded PE project. */
    interface IPEProject {
        IProject getEclipseProject();

        boolean isCodeGenerationFrozen();

        CPU getActiveCpu();

        ArrayList<CPU> getCpus();

        /** Reports every extender's configuration problems on the console. */
        void checkProject();
    }
}

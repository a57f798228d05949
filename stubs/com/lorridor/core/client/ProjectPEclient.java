// Stand-in for the code-generation core "PE" (com.lorridor.core.client), which cannot be had: the project
// class that the core instantiates.
package com.lorridor.core.client;

import com.lorridor.core.ProjectPE;

import org.eclipse.core.resources.IProject;

/** The projects that ProjectManager loads are of this class. */
public class ProjectPEclient extends ProjectPE {
    public ProjectPEclient(IProject project) {
        super(project);
    }
}

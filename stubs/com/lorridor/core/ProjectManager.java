// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: loads PE projects
// (those with a LorriDor.pe) once, with the extenders of every factory contributed to the extension point
// com.lorridor.sdk.projectExtenders.
package com.lorridor.core;

import com.lorridor.core.client.ProjectPEclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/** Keeps the loaded PE projects. */
public class ProjectManager {
    public static final String EXTENDERS_POINT = "com.lorridor.sdk.projectExtenders"; //$NON-NLS-1$
    private static final ProjectManager DEFAULT = new ProjectManager();

    private final Map<IProject, ProjectPE> projects = new HashMap<IProject, ProjectPE>();

    public static ProjectManager getDefault() {
        return DEFAULT;
    }

    /** The loaded project; loads it on the first call; null when the project has no LorriDor.pe. */
    public ProjectPE findProjectByEclipseProject(IProject project) {
        synchronized (projects) {
            ProjectPE loaded = projects.get(project);
            if (loaded != null) {
                return loaded;
            }
        }
        if (project == null || !project.isAccessible() || !project.getFile(ProjectPE.PROJECT_FILE).exists()) {
            return null;
        }
        ProjectPE projectPE = new ProjectPEclient(project);
        try {
            // not under the lock: the extenders may wait for the UI thread while they load
            projectPE.load(createFactories());
        } catch (Exception e) {
            PECoreActivator.logError(e);
            return null;
        }
        synchronized (projects) {
            ProjectPE other = projects.putIfAbsent(project, projectPE);
            return other != null ? other : projectPE;
        }
    }

    private static List<IPExProjectExtenderFactory> createFactories() {
        List<IPExProjectExtenderFactory> factories = new ArrayList<IPExProjectExtenderFactory>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENDERS_POINT)) {
            try {
                factories.add((IPExProjectExtenderFactory) element.createExecutableExtension("class")); //$NON-NLS-1$
            } catch (Exception e) {
                PECoreActivator.logError(e);
            }
        }
        return factories;
    }

    /** Loads the open PE projects of the workspace when the workbench starts, as the core does. */
    public static class Startup implements IStartup {
        @Override
        public void earlyStartup() {
            for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                getDefault().findProjectByEclipseProject(project);
            }
        }
    }
}

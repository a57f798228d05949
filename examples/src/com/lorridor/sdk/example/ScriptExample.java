/*
 * Runs as an Equinox application that links a project folder into the workspace, finds the PE
 * project for it, applies NAME=VALUE options through the SDK extender, and prints what scripts
 * would see. The order matters: the project has to be open and refreshed before ProjectManager can
 * find it, and options have to be set before updatePEOptions writes them. The workspace is saved
 * last, so a later run finds the project already present. The exit code is 2 without arguments, 1
 * when the folder is not a PE project, and EXIT_OK otherwise.
 */
package com.lorridor.sdk.example;

import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Example: what the PE core's code generation and export get from the SDK extender of a project.
 * Brings the project folder into the workspace, loads it as the core does, applies NAME=VALUE
 * options as a script would and saves them, then prints the symbols, options, configuration
 * problems and export description.
 *
 * <pre>
 * ./start.sh -Dlorridor.repositories=examples/repositories -application com.lorridor.sdk.example.script examples/sample [NAME=VALUE ...]
 * </pre>
 */
public class ScriptExample implements IApplication {
    @Override
    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // An Integer returned from start becomes the process exit code.
        if (args.length == 0) {
            System.err.println("usage: -application com.lorridor.sdk.example.script PROJECT_FOLDER [NAME=VALUE ...]");
            return Integer.valueOf(2);
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Making the path absolute resolves a relative folder such as examples/sample against the
        // working directory of the launch.
        IPath folder = IPath.fromOSString(new File(args[0]).getAbsolutePath());
        // loadProjectDescription throws CoreException when the folder has no readable .project,
        // and that exception ends start.
        IProjectDescription description = workspace.loadProjectDescription(folder.append(".project"));
        IProject project = workspace.getRoot().getProject(description.getName());
        // Only a new project gets the folder as its location, so the files stay in place and are
        // not copied. A project of the same name left by an earlier run keeps its own location,
        // even if that differs from the folder given.
        if (!project.exists()) {
            description.setLocation(folder);
            project.create(description, null);
        }
        project.open(null);
        // The refresh makes files changed on disk visible to the workspace before the PE core
        // reads them.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);

        ProjectPE projectPE = ProjectManager.getDefault().findProjectByEclipseProject(project);
        if (projectPE == null) {
            System.err.println(project.getName() + " is no PE project: it has no LorriDor.pe");
            return Integer.valueOf(1);
        }
        IPExProjectExtender extender = projectPE.getProjectExtender(ExtenderFactorySDK.class.getName());
        // subList(1, length) skips the project folder. The split is at the first '=', so "A=b=c"
        // sets A to "b=c". An argument without '=' is never passed to the extender; it is reported
        // as "not set".
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            int equals = arg.indexOf('=');
            if (equals < 0 || !extender.setProjectOptionFromScript(arg.substring(0, equals), arg.substring(equals + 1))) {
                System.err.println("not set: " + arg);
            }
        }
        // Options are saved whenever at least one NAME=VALUE argument was given, even if the
        // extender accepted none of them.
        if (args.length > 1) {
            projectPE.updatePEOptions();
        }

        System.out.println("Global symbols for scripts:");
        // Copying into a TreeMap prints the symbols sorted by name.
        for (Map.Entry<String, Object> symbol : new TreeMap<String, Object>(extender.getGlobalSymbolsForScripts()).entrySet()) {
            Object value = symbol.getValue();
            // Arrays and Lists print one indexed line per element, so a SdkLibraryModes of
            // {"platform"} prints "SdkLibraryModes[0] = platform". Any other value prints through
            // toString.
            List<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof List ? (List<?>) value : null;
            if (values == null) {
                System.out.println("  " + symbol.getKey() + " = " + value);
            } else {
                for (int i = 0; i < values.size(); i++) {
                    System.out.println("  " + symbol.getKey() + "[" + i + "] = " + values.get(i));
                }
            }
        }
        System.out.println("Options for scripts:");
        for (String option : new String[] { "SdkSourceFilesDirectory", "SdkSourceFilesDirectoryAbsolutePath", "SdkBuildVersionValue" }) {
            System.out.println("  " + option + " = " + extender.getProjectOptionForScript(option));
        }
        Collection<String> problems = extender.getConfigurationProblems();
        // A null collection means the extender did not check, and an empty one prints "none".
        // Otherwise the header ends empty and each problem follows on its own line.
        System.out.println("Configuration problems: " + (problems == null ? "not checked" : problems.isEmpty() ? "none" : ""));
        if (problems != null) {
            for (String problem : problems) {
                System.out.println("  " + problem);
            }
        }
        System.out.println("Export description: " + extender.getProjectDescriptinForExport());
        // A full save records the new project in the workspace, which is why the exists check
        // above can hold on the next run.
        workspace.save(true, null);
        return EXIT_OK;
    }

    /**
     * start runs synchronously to the end, so stop has nothing to interrupt.
     */
    @Override
    public void stop() {
    }
}

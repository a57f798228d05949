/*
 * Builds the inputs the tests run on: temporary folders with files written through java.nio, an
 * SDK folder whose files sit at the paths the MANIFEST sources resolve to, .cproject and .project
 * XML built as strings, and workspace projects filled in one workspace operation. The manifest,
 * the SDK files and the cproject all reuse PACKAGE and GNU_ARM_TOOLCHAIN, so they name the same
 * package and toolchain id. waitUntil polls a condition and treats a thrown RuntimeException or
 * AssertionError as not yet true; waitForJobs builds on it. The helpers turn IOException and
 * CoreException into AssertionError, except create, which throws CoreException to its caller.
 */
package com.lorridor.sdk.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Writes SDK folders and workspace projects for the tests. */
public final class Fixtures {
    /**
     * Substituted into the manifest as the board's and the device's package, and used by sampleSdk
     * in the linker file name that the manifest's $|package|_flash.ld mask names.
     */
    public static final String PACKAGE = "MK64FN1M0VLL12";
    /**
     * Listed in the manifest toolchain's ids and used as the superClass of the toolChain element
     * that cproject writes, so both carry the same id.
     */
    public static final String GNU_ARM_TOOLCHAIN = "ilg.gnuarmeclipse.managedbuild.cross.toolchain.elf.debug";
    /**
     * Superclass id of the include-path option that cproject writes; the option's own id is this
     * value plus ".5".
     */
    public static final String INCLUDE_PATHS = "ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.include.paths";

    /** An SDK manifest with one device, three components, a toolchain and a board. */
    public static final String MANIFEST = "<manifest format_version=\"1.2\">\n"
            + "<ksdk id=\"SDK_2.0_K64\" name=\"SDK 2.0 K64\" version=\"2.0.0\"/>\n"
            + "<api version=\"2.0.0\"/>\n"
            + "<compilers><compiler name=\"gcc\"/><compiler name=\"clang\"/></compilers>\n"
            + "<toolchains><toolchain name=\"armgcc\" user_name=\"ARM GCC\" compiler=\"gcc\" ids=\"other.toolchain " + GNU_ARM_TOOLCHAIN + "\">\n"
            + " <option id=\"gnu.c.defines\" user_name=\"Defines\" type=\"stringList\" variants=\"PeGen\"><value>CPU_$|package|</value><value>DEBUG</value></option>\n"
            + " <option id=\"gnu.c.optimization\" user_name=\"Optimization\" type=\"string\" variants=\"PeGen\"><value>-O0</value></option>\n"
            + " <option id=\"gnu.c.other\" user_name=\"Other\" type=\"string\" variants=\"Other\"><value>-g</value></option>\n"
            + "</toolchain></toolchains>\n"
            + "<boards><board name=\"frdmk64f\" package=\"" + PACKAGE + "\" id=\"FRDM-K64F\" user_name=\"FRDM board\"><source value=\"boards/frdmk64f/*.c\"/></board></boards>\n"
            + "<devices><device full_name=\"MK64FN1M0xxx12\" name=\"MK64F12\"><core name=\"cm4\" fpu=\"true\"/><package name=\"" + PACKAGE + "\"/></device></devices>\n"
            + "<components>\n"
            + " <component name=\"gpio\" type=\"driver\" api_version=\"2.1.0\">\n"
            + "  <source path=\"platform/drivers/gpio\" type=\"src\"><files mask=\"fsl_gpio.c\"/></source>\n"
            + "  <source path=\"platform/drivers/gpio\" type=\"c_include\"><files mask=\"fsl_gpio.h\"/></source></component>\n"
            + " <component name=\"startup\" type=\"startup\">\n"
            + "  <source path=\"platform/devices/$|device|/startup/$|compiler|\" type=\"asm_include\" compiler=\"gcc\"><files mask=\"startup_$|device|.S\"/></source></component>\n"
            + " <component name=\"linker\" type=\"linker\">\n"
            + "  <source path=\"platform/devices/$|device|/linker/$|compiler|\" type=\"linker\" compiler=\"gcc\"><files mask=\"$|package|_flash.ld\"/></source></component>\n"
            + "</components>\n</manifest>\n";

    private Fixtures() {
    }

    /**
     * Each call makes a new, distinct folder under the system temp directory with the prefix
     * lorridor; nothing here deletes it.
     */
    public static File tempDir() {
        try {
            return Files.createTempDirectory("lorridor").toFile();
        } catch (IOException e) {
            // An unchecked AssertionError lets callers skip a throws clause and fails the test at
            // this step.
            throw new AssertionError(e);
        }
    }

    /** Writes the file, making its folders. */
    public static File write(File root, String path, String content) {
        // new File(root, path) always has a parent, at least root.
        File file = new File(root, path);
        // The result of mkdirs is ignored; if the folders cannot be made, Files.write below fails
        // and that becomes the AssertionError.
        file.getParentFile().mkdirs();
        try {
            // Files.write with no options creates or truncates, so a second write to the same path
            // replaces the content; PeProjects.sdk relies on this to swap the manifest that
            // sampleSdk wrote.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** A new SDK folder: MANIFEST as ksdk_manifest.xml and the files its components and board name. */
    public static File sampleSdk() {
        File sdk = tempDir();
        // The remaining files are empty; their paths are the manifest's source paths with
        // $|device| as MK64F12, $|compiler| as gcc and $|package| as PACKAGE.
        write(sdk, "ksdk_manifest.xml", MANIFEST);
        write(sdk, "platform/drivers/gpio/fsl_gpio.c", "");
        write(sdk, "platform/drivers/gpio/fsl_gpio.h", "");
        write(sdk, "platform/devices/MK64F12/startup/gcc/startup_MK64F12.S", "");
        write(sdk, "platform/devices/MK64F12/linker/gcc/" + PACKAGE + "_flash.ld", "");
        write(sdk, "boards/frdmk64f/board.c", "");
        write(sdk, "boards/frdmk64f/board.h", "");
        return sdk;
    }

    /**
     * A .cproject in CDT's layout for a GNU ARM project: the given stringMacro elements, include
     * paths and defines (each value as written in the file, quotes included).
     */
    public static String cproject(String macros, String[] includePaths, String[] defines) {
        // The configuration id ending in .1 is reused for cconfiguration, the settings
        // storageModule, configuration and, with a trailing dot, folderInfo, while the toolchain,
        // tool and option ids end in .2 to .6. An empty macros string leaves the macros element
        // out instead of writing an empty one.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<?fileVersion 4.0.0?>")
                .append("<cproject storage_type_id=\"org.eclipse.cdt.core.XmlProjectDescriptionStorage\">\n")
                .append("\t<storageModule moduleId=\"org.eclipse.cdt.core.settings\">\n")
                .append("\t\t<cconfiguration id=\"ilg.gnuarmeclipse.managedbuild.cross.config.elf.debug.1\">\n")
                .append("\t\t\t<storageModule buildSystemId=\"org.eclipse.cdt.managedbuilder.core.configurationDataProvider\" id=\"ilg.gnuarmeclipse.managedbuild.cross.config.elf.debug.1\" moduleId=\"org.eclipse.cdt.core.settings\" name=\"Debug\">\n")
                .append(macros.isEmpty() ? "" : "\t\t\t\t<macros>" + macros + "</macros>\n")
                .append("\t\t\t\t<externalSettings/>\n\t\t\t</storageModule>\n")
                .append("\t\t\t<storageModule moduleId=\"cdtBuildSystem\" version=\"4.0.0\">\n")
                .append("\t\t\t\t<configuration artifactName=\"${ProjName}\" id=\"ilg.gnuarmeclipse.managedbuild.cross.config.elf.debug.1\" name=\"Debug\">\n")
                .append("\t\t\t\t\t<folderInfo id=\"ilg.gnuarmeclipse.managedbuild.cross.config.elf.debug.1.\" name=\"/\" resourcePath=\"\">\n")
                .append("\t\t\t\t\t\t<toolChain id=\"" + GNU_ARM_TOOLCHAIN + ".2\" name=\"Cross ARM GCC\" superClass=\"" + GNU_ARM_TOOLCHAIN + "\">\n")
                .append("\t\t\t\t\t\t\t<tool id=\"ilg.gnuarmeclipse.managedbuild.cross.tool.assembler.3\" name=\"Cross ARM GNU Assembler\" superClass=\"ilg.gnuarmeclipse.managedbuild.cross.tool.assembler\"/>\n")
                .append("\t\t\t\t\t\t\t<tool id=\"ilg.gnuarmeclipse.managedbuild.cross.tool.c.compiler.4\" name=\"Cross ARM C Compiler\" superClass=\"ilg.gnuarmeclipse.managedbuild.cross.tool.c.compiler\">\n")
                .append("\t\t\t\t\t\t\t\t<option id=\"" + INCLUDE_PATHS + ".5\" name=\"Include paths (-I)\" superClass=\"" + INCLUDE_PATHS + "\" valueType=\"includePath\">\n");
        for (String path : includePaths) {
            // Only double quotes are escaped: the define "\"CPU_" + PACKAGE + "\"" from PeProjects
            // is written as value="&quot;CPU_MK64FN1M0VLL12&quot;". An empty array leaves the
            // option with no listOptionValue children.
            s.append("\t\t\t\t\t\t\t\t\t<listOptionValue builtIn=\"false\" value=\"").append(path.replace("\"", "&quot;")).append("\"/>\n");
        }
        s.append("\t\t\t\t\t\t\t\t</option>\n\t\t\t\t\t\t\t\t<option id=\"ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.defs.6\" name=\"Defined symbols (-D)\" superClass=\"ilg.gnuarmeclipse.managedbuild.cross.option.c.compiler.defs\" valueType=\"definedSymbols\">\n");
        for (String define : defines) {
            // Defines get the same quote escaping as the include paths above.
            s.append("\t\t\t\t\t\t\t\t\t<listOptionValue builtIn=\"false\" value=\"").append(define.replace("\"", "&quot;")).append("\"/>\n");
        }
        return s.append("\t\t\t\t\t\t\t\t</option>\n\t\t\t\t\t\t\t</tool>\n\t\t\t\t\t\t</toolChain>\n\t\t\t\t\t</folderInfo>\n")
                .append("\t\t\t\t</configuration>\n\t\t\t</storageModule>\n\t\t</cconfiguration>\n\t</storageModule>\n</cproject>\n").toString();
    }

    /** A PROJECT_KSDK_PATH build macro. */
    public static String ksdkMacro(String value) {
        // Meant as the macros argument of cproject, which wraps it in a macros element; the value
        // goes into the attribute unchanged.
        return "<stringMacro name=\"PROJECT_KSDK_PATH\" type=\"VALUE_TEXT\" value=\"" + value + "\"/>";
    }

    /**
     * Creates and opens a project in one workspace operation, so that the listeners see it
     * whole: its .project (natures that are not installed, such as CDT's, are kept as written),
     * then files as path, content pairs.
     */
    public static IProject project(String name, String[] natures, String... files) {
        // getProject only makes a handle; nothing exists in the workspace until create runs below.
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(name);
        StringBuilder description = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>")
                .append(name).append("</name><comment></comment><projects></projects><buildSpec></buildSpec><natures>");
        for (String nature : natures) {
            description.append("<nature>").append(nature).append("</nature>");
        }
        // The .project is written on disk in the folder named after the project under the
        // workspace root's location before create runs, so create finds the description there with
        // its natures as written.
        write(workspace.getRoot().getLocation().append(name).toFile(), ".project", description.append("</natures></projectDescription>\n").toString());
        try {
            // workspace.run batches the create, the open and the file writes, so resource change
            // listeners get one notification covering all of them instead of one per step.
            workspace.run(monitor -> {
                project.create(null);
                // The project must be open before its files can be created.
                project.open(null);
                // files holds path, content pairs: for ".cproject", xml, "LorriDor.pe", pe the
                // loop runs with i = 0 and i = 2.
                for (int i = 0; i < files.length; i += 2) {
                    create(project.getFile(files[i]), files[i + 1]);
                }
            }, null);
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
        return project;
    }

    /** Creates the file and its folders, or replaces its content. */
    public static void create(IFile file, String content) throws CoreException {
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            // force true writes even when the workspace is out of sync with the disk; keepHistory
            // false adds no local history entry.
            file.setContents(in, true, false, null);
            return;
        }
        // Only a missing IFolder parent needs creating; a file directly in the project has the
        // project as its parent, which is already open.
        if (file.getParent() instanceof IFolder && !file.getParent().exists()) {
            createFolder((IFolder) file.getParent());
        }
        file.create(in, true, null);
    }

    private static void createFolder(IFolder folder) throws CoreException {
        // Recurses up to the first existing ancestor before creating, so folders appear top down:
        // for a/b/c.txt with neither folder present, a is created, then a/b, then the file.
        if (folder.getParent() instanceof IFolder && !folder.getParent().exists()) {
            createFolder((IFolder) folder.getParent());
        }
        // force true and local true create the folder in the workspace and on disk.
        folder.create(true, true, null);
    }

    /** The file of the project as it is on disk now. */
    public static String read(IProject project, String path) {
        try {
            // Reads through java.nio at the project's file-system location instead of through
            // IFile, so no workspace refresh is needed to see what a job last wrote.
            return new String(Files.readAllBytes(project.getLocation().append(path).toFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 30 s for the condition; a file read while a job writes it counts as not yet. */
    public static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        // The condition is evaluated before each deadline check, so it is tried at least once, a
        // true result returns without sleeping, and a false result once 30 s have passed throws.
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
            Dialogs.sleep(100);
        }
    }

    private static boolean holds(java.util.function.BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException | AssertionError e) {
            return false;
        }
    }

    /** Waits up to 30 s until no job of that name is waiting, sleeping or running. */
    public static void waitForJobs(String name) {
        waitUntil("jobs " + name, () -> {
            // find(null) returns every job the manager holds that is waiting, sleeping or running;
            // an exact name match keeps the wait going, and a job with a null name never matches.
            for (org.eclipse.core.runtime.jobs.Job job : org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)) {
                if (name.equals(job.getName())) {
                    return false;
                }
            }
            return true;
        });
    }
}

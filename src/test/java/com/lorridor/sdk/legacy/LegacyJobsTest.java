/*
 * Runs the workbench's legacy-SDK jobs against real workspace projects and answers their dialogs.
 * The start-up scan and the imported-project check find C projects that name the SDK by absolute
 * include paths. On Yes they set PROJECT_KSDK_PATH, rewrite those paths onto the variable and
 * write a marker file. The dropped-source check offers the include folder of an SDK source added
 * to a project. Each test waits for the named jobs and dialogs before asserting, and its projects
 * are deleted afterwards so that later scans do not see them.
 */
package com.lorridor.sdk.legacy;

import static com.lorridor.sdk.tests.Fixtures.INCLUDE_PATHS;
import static com.lorridor.sdk.tests.Fixtures.cproject;
import static com.lorridor.sdk.tests.Fixtures.ksdkMacro;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.compiler.BuildSettingsReader;
import com.lorridor.sdk.tests.Dialogs;
import com.lorridor.sdk.tests.Fixtures;
import com.lorridor.sdk.tests.PeProjects;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start-up scan, the imported-project check and the dropped-source check, with the
 * listeners that LegacyProjectUpdater.earlyStartup installed in this workbench.
 */
public class LegacyJobsTest {
    /**
     * Projects get the C nature so that the workbench's listeners act on them.
     */
    private static final String[] NATURES = { PeProjects.C_NATURE };
    private static final String[] CPU = { "\"CPU_" + Fixtures.PACKAGE + "\"" };
    /**
     * The updater writes this preference file once it has handled a project. A file with skip=true
     * makes the scan pass the project by.
     */
    private static final String MARKER = ".settings/com.lorridor.sdk.legacy.legacyprojectupdater.prefs";

    /** The workbench's own scan starts 10 s after start-up; the tests begin after it. */
    @BeforeClass
    public static void waitForTheStartupScan() throws Exception {
        // 15 000 ms is 5 s past the 10 s delay, so the scan has begun before the jobs are awaited.
        Fixtures.waitUntil("start-up scan", () -> ManagementFactory.getRuntimeMXBean().getUptime() > 15_000);
        Fixtures.waitForJobs(Messages.LegacyProjectUpdater_JobName);
    }

    /**
     * Projects made by the current test, which are deleted after it.
     */
    private final List<IProject> projects = new ArrayList<>();

    /** A C project as CDT makes it (with a .settings folder), from .cproject and more files. */
    private IProject project(String name, String cproject, String... files) {
        // The first two pairs of path and content are fixed. copyOf pads the array to 4 +
        // files.length, and arraycopy fills the tail. For example, "LorriDor.pe", pe gives six
        // entries.
        String[] all = Arrays.copyOf(new String[] { ".settings/language.settings.xml", "<project/>", ".cproject", cproject }, 4 + files.length);
        System.arraycopy(files, 0, all, 4, files.length);
        IProject project = Fixtures.project(name, NATURES, all);
        projects.add(project);
        return project;
    }

    /** Removes this test's projects, so that no later scan asks about them. */
    @After
    public void deleteProjects() throws Exception {
        // Pending import checks and upgrades end before deletion, so no job works on a project
        // that is already gone.
        Fixtures.waitForJobs(Messages.LegacyProjectImportedDetector_JobProcessImportedProject);
        waitForUpgrades();
        for (IProject project : projects) {
            project.delete(true, true, null);
        }
    }

    private static String[] includePaths(IProject project) {
        return new BuildSettingsReader(project).readStringListOption(INCLUDE_PATHS);
    }

    /** Upgrade jobs are done within the tests' time limit, not after a sleeping job's delay. */
    private static void waitForUpgrades() {
        // The upgrade jobs belong to a family named by the updater's canonical class name. Zero
        // found means none is running or sleeping.
        Fixtures.waitUntil("upgrades", () -> Job.getJobManager().find(LegacyProjectUpdater.class.getCanonicalName()).length == 0);
    }

    @Test
    public void startupScanUpgradesLegacyProjectsAndSkipsMarkedOnes() throws Exception {
        // Two absolute SDK paths and one relative path, which the upgrade must leave alone.
        String[] paths = { "\"C:/sdk/platform/CMSIS/Include\"", "\"C:/sdk/platform/drivers/inc\"", "\"../Sources\"" };
        String pe = "<LorriDor><PEproject><Options><SdkSourceFilesDirectory>D:/pe_sdk</SdkSourceFilesDirectory></Options></PEproject></LorriDor>";
        // made legacy only after the import check has seen them, so that only the scan asks
        IProject fromPaths = project("scanA", cproject("", paths, new String[0]));
        IProject fromPe = project("scanB", cproject("", new String[] { "\"D:/pe_sdk/platform/utilities\"" }, new String[0]),
                "LorriDor.pe", pe);
        IProject marked = project("scanC", cproject("", paths, new String[0]), MARKER, "skip=true");
        // The import check sees these projects while they have no CPU define yet. The rewrites
        // below add CPU, which makes them legacy.
        Fixtures.waitForJobs(Messages.LegacyProjectImportedDetector_JobProcessImportedProject);
        Fixtures.create(fromPaths.getFile(".cproject"), cproject("", paths, CPU));
        Fixtures.create(fromPe.getFile(".cproject"), cproject("", new String[] { "\"D:/pe_sdk/platform/utilities\"" }, CPU));
        Fixtures.create(marked.getFile(".cproject"), cproject("", paths, CPU));

        // A separate updater runs the scan on demand instead of waiting for the workbench's own
        // scan.
        LegacyProjectUpdater updater = new LegacyProjectUpdater();
        updater.startUpgradeJob();
        String question = Dialogs.answerShell(Messages.LegacyProjectUpdater_DialogTitle, "Yes", true);
        // The question names the first project found through its include paths.
        assertTrue(question, question.contains("Project scanA refers to the SDK by an absolute path."));
        Fixtures.waitForJobs(Messages.LegacyProjectUpdater_JobName);
        waitForUpgrades();

        assertEquals("C:/sdk", new BuildSettingsReader(fromPaths).getCdtStringVariable("PROJECT_KSDK_PATH"));
        // Only the absolute prefix is replaced by ${PROJECT_KSDK_PATH}. The relative "../Sources"
        // stays as it was.
        assertArrayEquals(new String[] { "\"${PROJECT_KSDK_PATH}/platform/CMSIS/Include\"", "\"${PROJECT_KSDK_PATH}/platform/drivers/inc\"", "\"../Sources\"" },
                includePaths(fromPaths));
        assertTrue(fromPaths.getFile(MARKER).exists());
        // The SDK path of fromPe comes from the SdkSourceFilesDirectory in its .pe file.
        assertEquals("upgraded for all without asking", "D:/pe_sdk", new BuildSettingsReader(fromPe).getCdtStringVariable("PROJECT_KSDK_PATH"));
        assertArrayEquals(new String[] { "\"${PROJECT_KSDK_PATH}/platform/utilities\"" }, includePaths(fromPe));
        // The skip marker keeps the third project unchanged.
        assertNull(new BuildSettingsReader(marked).getCdtStringVariable("PROJECT_KSDK_PATH"));
    }

    @Test
    public void importedLegacyProjectIsUpgradedAfterTheQuestion() throws Exception {
        String[] paths = { "\"/opt/sdk/platform/CMSIS/Include\"" };
        // This project is legacy from the moment it exists, so the import check asks about it.
        IProject upgraded = project("importYes", cproject("", paths, CPU));
        Dialogs.answerShell(Messages.LegacyProjectUpdater_DialogTitle, "Yes", false);
        // The marker file appears once the upgrade has run, so the test waits for it before
        // reading settings.
        Fixtures.waitUntil("upgraded", () -> upgraded.getFile(MARKER).exists());
        waitForUpgrades();
        assertEquals("/opt/sdk", new BuildSettingsReader(upgraded).getCdtStringVariable("PROJECT_KSDK_PATH"));
        assertArrayEquals(new String[] { "\"${PROJECT_KSDK_PATH}/platform/CMSIS/Include\"" }, includePaths(upgraded));

        IProject declined = project("importNo", cproject("", paths, CPU));
        // After No, the project keeps its absolute paths and gets no marker, so it can be asked
        // about again.
        Dialogs.answerShell(Messages.LegacyProjectUpdater_DialogTitle, "No", false);
        Fixtures.waitForJobs(Messages.LegacyProjectImportedDetector_JobProcessImportedProject);
        assertNull(new BuildSettingsReader(declined).getCdtStringVariable("PROJECT_KSDK_PATH"));
        assertFalse(declined.getFile(MARKER).exists());
    }

    @Test
    public void importedProjectWithAMissingSdkFolderOpensItsProperties() throws Exception {
        String missing = Fixtures.tempDir().getPath() + "/missing";
        // The variable already exists but points to a folder that does not exist.
        IProject project = project("importInvalid", cproject(ksdkMacro(missing), new String[0], CPU));
        // The question names the project and quotes the bad value. Yes opens the project's
        // property dialog.
        String question = Dialogs.answerShell("SDK path of project importInvalid", "Yes", false);
        assertTrue(question, question.contains("The build variable PROJECT_KSDK_PATH (" + missing + ") does not name an existing folder."));
        Dialogs.answerShell("Properties for importInvalid", "Cancel", false);
        // Cancelling the properties still leaves the project marked.
        Fixtures.waitUntil("marked", () -> project.getFile(MARKER).exists());
    }

    @Test
    public void droppedSdkSourceAddsTheMissingIncludePath() throws Exception {
        File sdk = Fixtures.sampleSdk();
        // The startup include folder is present from the start, as the first entry.
        String startup = "\"${PROJECT_KSDK_PATH}/platform/devices/MK64F12/startup/gcc\"";
        IProject project = project("drop", cproject(ksdkMacro(sdk.getPath()), new String[] { startup }, CPU));
        Fixtures.waitForJobs(Messages.LegacyProjectImportedDetector_JobProcessImportedProject);

        Fixtures.create(project.getFile("src/fsl_gpio.c"), "");
        // Adding fsl_gpio.c prompts a question listing the gpio folder, spelled with the variable,
        // on a line of its own.
        String question = Dialogs.answerShell(Messages.SdkFilesDragDropDetector_DialogTitle, "Yes", false);
        assertTrue(question, question.contains("\n\"${PROJECT_KSDK_PATH}/platform/drivers/gpio\"\n"));
        // The include count goes from 1 to 2 once the path is added.
        Fixtures.waitUntil("include path added", () -> includePaths(project).length == 2);
        Fixtures.waitForJobs(Messages.SdkFilesDragDropDetector_JobConfigureCompilerPaths);
        // The new path is appended after the existing one.
        assertArrayEquals(new String[] { startup, "\"${PROJECT_KSDK_PATH}/platform/drivers/gpio\"" }, includePaths(project));

        Fixtures.create(project.getFile("src/startup_MK64F12.c"), "");
        // The log is written before the file it lists, so the file is already known as generated
        // when it appears.
        Fixtures.create(project.getFile(".cwGeneratedFileSetLog"), "src/generated/fsl_gpio.c\n");
        Fixtures.create(project.getFile("src/generated/fsl_gpio.c"), "");
        Fixtures.create(project.getFile("src/second/fsl_gpio.c"), "");
        Fixtures.waitForJobs(Messages.SdkFilesDragDropDetector_JobAnalyzeNewSources);
        assertNull("a path that is there already, a file no component holds, a generated file",
                Dialogs.ui(() -> Dialogs.findShell(Messages.SdkFilesDragDropDetector_DialogTitle)));
        // None of these files added a path, so the count stays at 2.
        assertEquals(2, includePaths(project).length);
    }
}

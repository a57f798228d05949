/*
 * Drives the questions PEProjectExtenderSDK asks once a project has loaded. Each test builds a
 * project whose LorriDor.pe and SDK folder are chosen to raise one question, then answers the
 * dialog through the Dialogs helpers and checks the effect. Effects are read back from the project
 * file or from component repositories. Freezing and repository switches happen after the answer
 * rather than inside the load future, so their results are polled with waitUntil, or awaited
 * through the switching job, instead of being asserted at once.
 */
package com.lorridor.core.kpsdk.preferences;

import static com.lorridor.sdk.tests.PeProjects.OLD_REPOSITORY;
import static com.lorridor.sdk.tests.PeProjects.SDK_REPOSITORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.ProjectPE;
import com.lorridor.sdk.tests.Dialogs;
import com.lorridor.sdk.tests.Fixtures;
import com.lorridor.sdk.tests.PeProjects;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.junit.Test;

/** The questions that PEProjectExtenderSDK asks when the PE stand-in has loaded a project. */
public class LoadCompletedTest {
    /**
     * Returns the GeneratedCodeFrozen text of the project element, "true" or "false" as peFile's
     * first argument wrote it.
     */
    private static String frozen(IProject project) {
        return PeProjects.peProject(project).getChildText("GeneratedCodeFrozen");
    }

    @Test
    public void configurationProblemsAskToFixOrFreeze() throws Exception {
        File otherDevice = Fixtures.tempDir();
        // A manifest for package MKL25Z128VLK4 does not support the project's processor package,
        // which gives the project a configuration problem.
        Fixtures.write(otherDevice, "ksdk_manifest.xml", Fixtures.MANIFEST.replace(Fixtures.PACKAGE, "MKL25Z128VLK4"));
        // The peFile text is shared by both projects below, so only the dialog answer makes them
        // differ.
        String pe = PeProjects.peFile("false", PeProjects.options(SDK_REPOSITORY), PeProjects.cpu(SDK_REPOSITORY));

        IProject freeze = PeProjects.project("problemsFreeze", otherDevice.getPath(), pe);
        CompletableFuture<ProjectPE> loaded = PeProjects.load(freeze);
        // Answering NO to the problems question freezes generated code. The second project answers
        // YES, which opens the Properties dialog instead.
        String message = Dialogs.answerMessageBox("Project problemsFreeze", SWT.NO);
        assertTrue(message, message.startsWith("The SDK settings of this project have problems"));
        loaded.get();
        Fixtures.waitUntil("frozen", () -> "true".equals(frozen(freeze)));

        IProject open = PeProjects.project("problemsOpen", otherDevice.getPath(), pe);
        PeProjects.load(open).get();
        Dialogs.answerMessageBox("Project problemsOpen", SWT.YES);
        Dialogs.answerShell("Properties for problemsOpen", "Cancel", false);
        // Cancelling the Properties dialog leaves the project unfrozen.
        assertEquals("false", frozen(open));
    }

    @Test
    public void cpuFromAnotherRepositoryOffersTheSwitch() throws Exception {
        // The SDK folder belongs to SDK_REPOSITORY while the CPU and beans come from
        // OLD_REPOSITORY, and that mismatch raises the switch question.
        IProject project = PeProjects.project("offerSwitch", PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY).getPath(),
                PeProjects.peFile("false", PeProjects.options(SDK_REPOSITORY), PeProjects.cpu(OLD_REPOSITORY) + PeProjects.beans(OLD_REPOSITORY)));
        PeProjects.load(project).get();
        String message = Dialogs.answerMessageBox("Project offerSwitch", SWT.YES);
        assertTrue(message, message.startsWith("The processor of this project comes from repository " + OLD_REPOSITORY
                + ", but the SDK needs repository " + SDK_REPOSITORY + "."));
        // Beans move in a background job, so the test waits for GPIO1 and then for the job before
        // it checks Cpu.
        Fixtures.waitUntil("switched", () -> ("fsl_gpio@" + SDK_REPOSITORY).equals(PeProjects.bean(project, "GPIO1")));
        Fixtures.waitForJobs("Switching current repository to: " + SDK_REPOSITORY);
        assertEquals(Fixtures.PACKAGE + "@" + SDK_REPOSITORY, PeProjects.bean(project, "Cpu"));
    }

    @Test
    public void repositoryThatIsNotInstalledAsksWhetherToGoOn() throws Exception {
        // The SDK folder names repository "SDK 9", which the loaded project asks for but which the
        // dialog reports as not installed.
        File sdk = PeProjects.sdk("SDK_9", "SDK 9");
        String pe = PeProjects.peFile("false", PeProjects.options("SDK 9"), PeProjects.cpu(OLD_REPOSITORY));

        IProject skipped = PeProjects.project("skipLoading", sdk.getPath(), pe);
        CompletableFuture<ProjectPE> loading = PeProjects.load(skipped);
        String question = Dialogs.answerShell("Project skipLoading", "Skip loading", false);
        assertTrue(question, question.contains("Project skipLoading was saved for SDK 2.0.0, which needs repository SDK 9"));
        // Skip loading marks every component as loaded unsupported. The second project takes
        // Continue loading instead.
        assertTrue(PeProjects.extender(loading.get()).isAllComponentsLoadedAsUnsupported());

        IProject continued = PeProjects.project("continueLoading", sdk.getPath(), pe);
        loading = PeProjects.load(continued);
        Dialogs.answerShell("Project continueLoading", "Continue loading", false);
        assertTrue(PeProjects.extender(loading.get()).isLoadedDifferentComponentVersionAutomatically());
        // After Continue loading, a further message box follows; the test answers NO, and its text
        // names the missing repository.
        String reduced = Dialogs.answerMessageBox("Project continueLoading", SWT.NO);
        assertTrue(reduced, reduced.contains("the SDK needs repository SDK 9, which is not installed"));
    }

    @Test
    public void unsupportedProcessorFreezesCodeGeneration() throws Exception {
        IProject project = PeProjects.project("unsupportedCpu", PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY).getPath(),
                PeProjects.peFile("false", PeProjects.options(SDK_REPOSITORY),
                        PeProjects.cpu(SDK_REPOSITORY).replace("active=\"true\"", "unsupported=\"true\"")));
        PeProjects.load(project).get();
        String message = Dialogs.answerMessageBox("Project unsupportedCpu", SWT.OK);
        assertEquals(KsdkMessages.PEProjectExtender_ImportMessageBoxError_Message, message);
        Fixtures.waitUntil("frozen", () -> "true".equals(frozen(project)));
    }
}

/*
 * Opens the SDK property page through the real Properties dialog and works its controls from the
 * test thread through the display. Every change is checked in .cproject, LorriDor.pe and the
 * extender. The dialog is opened with asyncExec because open blocks in its own event loop, and the
 * test then waits for the shell by title and reads the page fields directly. The @After method
 * closes any Properties shell left over, so a failed test cannot leave one that a later
 * waitForShell would find.
 */
package com.lorridor.core.kpsdk.preferences;

import static com.lorridor.sdk.tests.Dialogs.ui;
import static com.lorridor.sdk.tests.PeProjects.OLD_REPOSITORY;
import static com.lorridor.sdk.tests.PeProjects.SDK_REPOSITORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.ProjectPE;
import com.lorridor.sdk.tests.Dialogs;
import com.lorridor.sdk.tests.Fixtures;
import com.lorridor.sdk.tests.PeProjects;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/** The SDK property page, opened on projects with Project > Properties as the workbench does. */
public class PropertyPageTest {
    /**
     * This must be the id of the registered page, or the dialog opens on another page and the cast
     * in open fails.
     */
    private static final String PAGE_ID = "com.lorridor.core.sdk.preferences.PEProjectPropertyPageSDK";

    /** Opens the Properties dialog on the SDK page and returns the page. */
    private static PEProjectOptionsSDK open(IProject project) {
        Dialogs.display().asyncExec(() -> PreferencesUtil.createPropertyDialogOn(null, project, PAGE_ID, null, null).open());
        Shell shell = Dialogs.waitForShell("Properties for " + project.getName());
        // A JFace window stores itself as its shell's data, which gives the PreferenceDialog and
        // its selected page.
        return ui(() -> (PEProjectOptionsSDK) ((PreferenceDialog) shell.getData()).getSelectedPage());
    }

    private static void press(PEProjectOptionsSDK page, String button) {
        // syncExec returns only after the button's handlers have run. pressOk uses asyncExec
        // because OK may open a blocking message box.
        Dialogs.display().syncExec(() -> Dialogs.find(page.getShell(), button).notifyListeners(SWT.Selection, null));
    }

    /** Presses OK from the event loop, as a click does, without waiting for the message box it may open. */
    private static void pressOk(PEProjectOptionsSDK page) {
        Dialogs.display().asyncExec(() -> Dialogs.find(page.getShell(), "Apply and Close").notifyListeners(SWT.Selection, null));
    }

    private static void click(Button checkBox) {
        Dialogs.display().syncExec(() -> {
            // notifyListeners does not change the check state, so the state is toggled first, as a
            // real click would do.
            checkBox.setSelection(!checkBox.getSelection());
            checkBox.notifyListeners(SWT.Selection, null);
        });
    }

    /** Types the path and leaves the field, which is when the field editor takes the value. */
    private static void type(PEProjectOptionsSDK page, String path) {
        Dialogs.display().syncExec(() -> {
            Text text = page.sdkSourceFilesDirectory.getTextControl(page.dirPanel);
            text.setText(path);
            text.notifyListeners(SWT.FocusOut, new Event());
        });
    }

    @After
    public void closeDialogs() {
        Dialogs.display().syncExec(() -> {
            // Only shells titled "Properties for" are closed, so other windows of the workbench
            // stay open.
            for (Shell shell : Dialogs.display().getShells()) {
                if (shell.getText().startsWith("Properties for")) {
                    shell.close();
                }
            }
        });
    }

    private static String modes(IProject project) {
        // String.valueOf prints the saved mode list in brackets, such as "[hal]".
        return String.valueOf(com.lorridor.core.UtilsXML.loadList(PeProjects.peProject(project).getChild("Options"), "SdkLibraryModes"));
    }

    @Test
    public void pageShowsAndAppliesTheSdkSettings() throws Exception {
        File sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        IProject project = PeProjects.project("page", sdk);
        PeProjects.load(project).get();
        PEProjectOptionsSDK page = open(project);
        assertEquals(sdk.getPath(), ui(() -> page.sdkSourceFilesDirectory.getStringValue()));
        assertEquals("2.0.0", ui(() -> page.sdkBuildVersionValue.getText()));
        assertEquals(sdk.getPath(), ui(() -> page.sdkResolvedPathValue.getText()));
        assertTrue(ui(() -> page.sdkPlatformLibraryMode.getSelection() && !page.sdkHalLibraryMode.getSelection()));

        // Platform is cleared before hal is set, and then platform is disabled because the two
        // modes exclude each other.
        click(page.sdkPlatformLibraryMode);
        click(page.sdkHalLibraryMode);
        assertFalse("platform and hal exclude each other", ui(() -> page.sdkPlatformLibraryMode.getEnabled()));
        // The second SDK folder has the same id and repository, so typing it involves no switch.
        File other = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        type(page, other.getPath());
        // The typed path is written to .cproject and LorriDor.pe as soon as the field loses focus,
        // before any OK.
        assertTrue("applied at once", Fixtures.read(project, ".cproject").contains("value=\"" + other.getPath() + "\""));
        assertEquals(other.getPath(), PeProjects.peProject(project).getChild("Options").getChildText("SdkSourceFilesDirectory"));
        assertEquals("[hal]", modes(project));
        assertEquals(other.getPath(), ui(() -> page.sdkResolvedPathValue.getText()));

        press(page, "Restore Defaults");
        // Restore Defaults sets the variable value to ${KSDK_PATH}, and the resolved path then
        // shows empty.
        assertTrue(Fixtures.read(project, ".cproject").contains("value=\"${KSDK_PATH}\""));
        assertEquals("", ui(() -> page.sdkResolvedPathValue.getText()));
        press(page, "Cancel");
        // Cancel restores the path and the library modes the dialog had when it opened.
        assertTrue("cancel writes back the opening values", Fixtures.read(project, ".cproject").contains("value=\"" + sdk.getPath() + "\""));
        PEProjectExtenderSDK extender = PeProjects.extender((ProjectPE) page.projectPE);
        assertEquals(Arrays.asList("platform"), extender.getSdkLibraryModes());
    }

    @Test
    public void okAfterAnotherSdkSwitchesTheRepositoryOrSaysItIsMissing() throws Exception {
        IProject project = PeProjects.project("pageSwitch", PeProjects.sdk("KSDK130", OLD_REPOSITORY).getPath(), PeProjects.peFile("false",
                PeProjects.options(OLD_REPOSITORY), PeProjects.cpu(OLD_REPOSITORY) + PeProjects.beans(OLD_REPOSITORY)));
        PeProjects.load(project).get();

        PEProjectOptionsSDK page = open(project);
        type(page, PeProjects.sdk("SDK_9", "SDK 9").getPath());
        // Only the last folder typed counts at OK, so the SDK 9 folder typed first leads to no
        // switch.
        type(page, Fixtures.tempDir().getPath());
        pressOk(page);
        // findShell runs inside ui because shells may only be read on the display thread.
        Fixtures.waitUntil("closed without a switch for the abandoned SDK", () -> ui(() -> Dialogs.findShell("Properties for pageSwitch") == null));

        page = open(project);
        type(page, PeProjects.sdk("SDK_9", "SDK 9").getPath());
        pressOk(page);
        // The second try with SDK 9 at OK gives an error box, and the third, with SDK_REPOSITORY,
        // asks to switch.
        String error = Dialogs.answerMessageBox("Repository switch handler", SWT.OK);
        assertTrue(error, error.startsWith("SDK 9 is requested by selected "));

        page = open(project);
        type(page, PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY).getPath());
        pressOk(page);
        String question = Dialogs.answerMessageBox("Repository switch handler", SWT.YES);
        assertEquals("Switch all supported components in project to: " + SDK_REPOSITORY + "?", question);
        Fixtures.waitUntil("switched", () -> ("fsl_port@" + SDK_REPOSITORY).equals(PeProjects.bean(project, "PORT1")));
        Fixtures.waitForJobs("Switching current repository to: " + SDK_REPOSITORY);
        assertEquals(Fixtures.PACKAGE + "@" + SDK_REPOSITORY, PeProjects.bean(project, "Cpu"));
        assertEquals("fsl_gpio@" + SDK_REPOSITORY, PeProjects.bean(project, "GPIO1"));
    }

    @Test
    public void frozenProjectHasEveryControlDisabled() throws Exception {
        IProject project = PeProjects.project("pageFrozen", PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY).getPath(),
                PeProjects.peFile("true", PeProjects.options(SDK_REPOSITORY), PeProjects.cpu(SDK_REPOSITORY)));
        PEProjectOptionsSDK page = open(project);
        // A project saved with GeneratedCodeFrozen "true" opens with the path field and both mode
        // boxes disabled.
        assertFalse(ui(() -> page.sdkSourceFilesDirectory.getTextControl(page.dirPanel).getEnabled()
                || page.sdkPlatformLibraryMode.getEnabled() || page.sdkHalLibraryMode.getEnabled()));
        press(page, "Cancel");
    }

    @Test
    public void pageSaysWhyItHasNoSettings() throws Exception {
        String sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY).getPath();
        String cpu = PeProjects.cpu(SDK_REPOSITORY);
        // Removing active="true" leaves the project without an active CPU. Renaming PEx_SdkSupport
        // leaves a CPU without SDK support. Each case shows its own warning.
        String[][] cases = {
                { "pageNoCpu", cpu.replace("active=\"true\"", ""), KsdkMessages.PEProjectOptionsSDK_NoCPUWarning },
                { "pageNoSdk", cpu.replace("PEx_SdkSupport", "Other"), KsdkMessages.PEProjectOptionsSDK_NoSDKWarning },
        };
        for (String[] c : cases) {
            IProject project = PeProjects.project(c[0], sdk, PeProjects.peFile("false", PeProjects.options(SDK_REPOSITORY), c[1]));
            open(project);
            String text = Dialogs.answerShell("Properties for " + c[0], "Cancel", false);
            assertTrue(text, text.contains(c[2]));
        }
        // A project with no natures is not a PE project, so the page shows the not-loaded message.
        IProject plain = Fixtures.project("pageNotLoaded", new String[0]);
        open(plain);
        String text = Dialogs.answerShell("Properties for pageNotLoaded", "Cancel", false);
        assertTrue(text, text.contains(com.lorridor.ui.Messages.PEProjectOptions_ProjectNotLoaded));
    }
}

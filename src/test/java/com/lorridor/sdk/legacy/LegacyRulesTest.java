/*
 * Calls the rules of LegacyProjectUpdater and SdkFilesDragDropDetector directly, on projects built
 * from .cproject text and extra files. It checks how the SDK path is detected from a .pe file or a
 * CMSIS include path, how the CPU id is read from defines, what counts as a legacy or invalid SDK
 * setup, and how the generated-file log is read.
 */
package com.lorridor.sdk.legacy;

import static com.lorridor.sdk.tests.Fixtures.cproject;
import static com.lorridor.sdk.tests.Fixtures.ksdkMacro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.compiler.BuildSettingsReader;
import com.lorridor.sdk.tests.Fixtures;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * The rules the legacy jobs rest on. The projects have no C nature, so the workbench's listeners
 * leave them alone.
 */
public class LegacyRulesTest {
    private static final String[] NO_PATHS = new String[0];
    /**
     * DEBUG comes first and CPU_OTHER last, to show which define is chosen.
     */
    private static final String[] CPU = { "\"DEBUG\"", "\"CPU_MK64FN1M0VLL12\"", "\"CPU_OTHER\"" };
    private final LegacyProjectUpdater updater = new LegacyProjectUpdater();

    private static IProject project(String name, String cproject, String... files) {
        // The array holds pairs of path and content, and .cproject always comes first.
        String[] all = Arrays.copyOf(new String[] { ".cproject", cproject }, 2 + files.length);
        System.arraycopy(files, 0, all, 2, files.length);
        return Fixtures.project(name, new String[0], all);
    }

    @Test
    public void sdkPathComesFromTheProjectFileElseFromTheCmsisIncludePath() {
        IProject plain = project("rulesPath", cproject("", NO_PATHS, NO_PATHS));
        // Relative paths are skipped. The first CMSIS include path wins, and its text before
        // "/platform/CMSIS/Include" with the quotes removed gives "C:/sdk". The later D:/x path is
        // ignored.
        assertEquals("C:/sdk", updater.detectSdkPath(plain, new String[] { "\"../Sources\"", "\"C:/sdk/platform/CMSIS/Include\"", "\"D:/x/platform/CMSIS/Include\"" }));
        // Unquoted paths work too, and folders after the marker are dropped.
        assertEquals("/opt/sdk", updater.detectSdkPath(plain, new String[] { "/opt/sdk/platform/CMSIS/Include/arm" }));
        assertNull("nothing before the marker", updater.detectSdkPath(plain, new String[] { "/platform/CMSIS/Include" }));
        // Without a CMSIS include path there is no SDK path.
        assertNull(updater.detectSdkPath(plain, new String[] { "\"C:/sdk/platform/drivers\"" }));

        IProject pe = project("rulesPathPe", cproject("", NO_PATHS, NO_PATHS), "LorriDor.pe",
                "<LorriDor><PEproject><Options><SdkSourceFilesDirectory>E:/pe_sdk</SdkSourceFilesDirectory></Options></PEproject></LorriDor>");
        // A non-empty SdkSourceFilesDirectory in the .pe file takes precedence over the include
        // paths.
        assertEquals("E:/pe_sdk", updater.detectSdkPath(pe, new String[] { "\"C:/sdk/platform/CMSIS/Include\"" }));
        IProject peEmpty = project("rulesPathPeEmpty", cproject("", NO_PATHS, NO_PATHS), "LorriDor.pe",
                "<LorriDor><PEproject><Options><SdkSourceFilesDirectory/></Options></PEproject></LorriDor>");
        // An empty element, like a missing one below, falls back to the include paths.
        assertEquals("C:/sdk", updater.detectSdkPath(peEmpty, new String[] { "\"C:/sdk/platform/CMSIS/Include\"" }));
        IProject peWithout = project("rulesPathPeWithout", cproject("", NO_PATHS, NO_PATHS), "LorriDor.pe", "<LorriDor><PEproject/></LorriDor>");
        assertEquals("C:/sdk", updater.detectSdkPath(peWithout, new String[] { "\"C:/sdk/platform/CMSIS/Include\"" }));
    }

    @Test
    public void cpuIdIsTheFirstQuotedCpuDefine() {
        // The first quoted CPU_ define gives the id after its prefix. DEBUG is not a CPU define,
        // and CPU_OTHER comes too late to count.
        assertEquals("MK64FN1M0VLL12", updater.getCpuId(new BuildSettingsReader(project("rulesCpu", cproject("", NO_PATHS, CPU)))));
        // An unquoted CPU define yields null, as does a project without a .cproject.
        assertNull(updater.getCpuId(new BuildSettingsReader(project("rulesCpuUnquoted", cproject("", NO_PATHS, new String[] { "CPU_X" })))));
        assertNull(updater.getCpuId(new BuildSettingsReader(Fixtures.project("rulesCpuNoSettings", new String[0]))));
    }

    @Test
    public void legacyProjectsUseTheGnuArmCompilerACpuDefineAndNoKsdkVariable() {
        // Legacy needs all three: the GNU ARM C compiler tool, a CPU define and no KSDK variable.
        // Each project below lacks one of them.
        assertTrue(updater.isItLegacySdk(project("rulesLegacy", cproject("", NO_PATHS, CPU))));
        assertFalse(updater.isItLegacySdk(project("rulesHasVariable", cproject(ksdkMacro("C:/sdk"), NO_PATHS, CPU))));
        assertFalse(updater.isItLegacySdk(project("rulesNoCpu", cproject("", NO_PATHS, new String[] { "\"DEBUG\"" }))));
        assertFalse(updater.isItLegacySdk(project("rulesOtherCompiler",
                cproject("", NO_PATHS, CPU).replace("superClass=\"ilg.gnuarmeclipse.managedbuild.cross.tool.c.compiler\"", "superClass=\"other.compiler\""))));
    }

    @Test
    public void sdkPathIsInvalidWhenTheVariableNamesNoFolder() {
        String sdk = Fixtures.tempDir().getPath();
        // Having no variable does not count as invalid.
        assertFalse("no variable", updater.hasInvalidSdkPath(project("rulesNoVariable", cproject("", NO_PATHS, CPU))));
        assertFalse(updater.hasInvalidSdkPath(project("rulesValid", cproject(ksdkMacro(sdk), NO_PATHS, CPU))));
        File folder = new File(sdk);
        // The variable holds ${ROOT}/name and ROOT holds the parent folder, so nested macros
        // resolve to the existing temp folder.
        assertFalse("through another macro", updater.hasInvalidSdkPath(project("rulesValidNested",
                cproject(ksdkMacro("${ROOT}/" + folder.getName()) + "<stringMacro name=\"ROOT\" value=\"" + folder.getParent() + "\"/>", NO_PATHS, CPU))));
        assertTrue(updater.hasInvalidSdkPath(project("rulesMissingFolder", cproject(ksdkMacro(sdk + "/missing"), NO_PATHS, CPU))));
        // A variable that cannot be resolved counts as invalid, just like a folder that does not
        // exist.
        assertTrue(updater.hasInvalidSdkPath(project("rulesUnresolved", cproject(ksdkMacro("${NO_SUCH_VARIABLE}/sdk"), NO_PATHS, CPU))));
    }

    @Test
    public void fileSetLogListsTheGeneratedFilesThatExist() {
        IProject project = Fixtures.project("rulesLog", new String[0], "src/a.c", "", "src/b.c", "",
                ".cwGeneratedFileSetLog", "src/a.c\n\nsrc/gone.c\nsrc/b.c\n");
        // Empty lines and files that no longer exist, such as gone.c, are dropped, and the listed
        // order is kept.
        assertEquals(Arrays.asList(project.getFile("src/a.c"), project.getFile("src/b.c")), SdkFilesDragDropDetector.readFileSetLog(project));
        // Without a log file the result is null, not an empty list.
        assertNull(SdkFilesDragDropDetector.readFileSetLog(Fixtures.project("rulesNoLog", new String[0])));
    }
}

package com.lorridor.core.kpsdk.preferences;

import static com.lorridor.sdk.tests.PeProjects.OLD_REPOSITORY;
import static com.lorridor.sdk.tests.PeProjects.SDK_REPOSITORY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.ProjectPE;
import com.lorridor.sdk.tests.Fixtures;
import com.lorridor.sdk.tests.PeProjects;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.jdom.Element;
import org.junit.Test;

/** PEProjectExtenderSDK as the PE stand-in loads and drives it through LorriDor.pe. */
public class ProjectExtenderTest {
    private static ProjectPE load(IProject project) throws Exception {
        // get blocks until loading has finished, and a failure during loading comes out here as an
        // ExecutionException.
        return PeProjects.load(project).get();
    }

    @Test
    public void optionsLoadFromAndSaveToTheProjectFile() throws Exception {
        File sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        IProject project = PeProjects.project("options", sdk);
        ProjectPE projectPE = load(project);
        PEProjectExtenderSDK extender = PeProjects.extender(projectPE);
        assertEquals(Arrays.asList("platform"), extender.getSdkLibraryModes());
        // The directory is read from the project's CDT variable, not from the option saved in
        // LorriDor.pe.
        assertEquals("the CDT variable, not the saved option", sdk.getPath(), extender.getSdkSourceFilesDirectory());

        // The list form uses brackets: "[]" gives an empty list and "[platform,hal]" gives two
        // modes. A bare "platform" is rejected, as the script test shows.
        assertTrue(extender.setProjectOptionFromScript("SdkLibraryModes", "[]"));
        assertEquals(Collections.emptyList(), extender.getSdkLibraryModes());
        assertTrue(extender.setProjectOptionFromScript("SdkLibraryModes", "[platform,hal]"));
        assertEquals(Arrays.asList("platform", "hal"), extender.getSdkLibraryModes());
        // Only this call writes the options into the Options element checked below.
        // GeneratedCodeFrozen stays "false".
        projectPE.updatePEOptions();

        Element options = PeProjects.peProject(project).getChild("Options");
        assertEquals(sdk.getPath(), options.getChildText("SdkSourceFilesDirectory"));
        assertEquals(Arrays.asList("platform", "hal"), com.lorridor.core.UtilsXML.loadList(options, "SdkLibraryModes"));
        assertEquals("2.0.0", options.getChildText("SdkVersionValue"));
        assertEquals(SDK_REPOSITORY, options.getChildText("SdkRepositoryName"));
        assertEquals("SDK_2.0_K64", options.getChildText("SdkRepositoryId"));
        assertEquals("false", PeProjects.peProject(project).getChildText("GeneratedCodeFrozen"));
    }

    @Test
    public void savedDirectoryIsTheShadowWhileTheProjectHasNoVariable() throws Exception {
        File sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        PeProjects.installRepositories();
        // The .cproject defines no variable, and the options hold the SDK path as text in place of
        // ${PROJECT_KSDK_PATH}. So the extender has no CDT variable and uses the saved directory.
        IProject project = Fixtures.project("shadow", new String[] { PeProjects.C_NATURE },
                ".cproject", Fixtures.cproject("", new String[0], new String[0]),
                "LorriDor.pe", PeProjects.peFile("false", PeProjects.options(SDK_REPOSITORY).replace("${PROJECT_KSDK_PATH}", sdk.getPath()),
                        PeProjects.cpu(SDK_REPOSITORY)));
        PEProjectExtenderSDK extender = PeProjects.extender(load(project));

        assertEquals(sdk.getPath(), extender.getSdkSourceFilesDirectory());
        assertEquals(sdk.getPath(), extender.getSdkSourceFilesDirectoryAbsolutePath());
        assertEquals("2.0.0", extender.getSdkBuildVersionValue());
        assertNull(extender.getCdtStringVariable());
    }

    @Test
    public void scriptsGetTheSdkSymbolsAndOptions() throws Exception {
        File sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        IProject project = PeProjects.project("symbols", sdk);
        PEProjectExtenderSDK extender = PeProjects.extender(load(project));

        // List symbols are String arrays, and per-component symbols end in the component id.
        Map<String, Object> symbols = extender.getGlobalSymbolsForScripts();
        assertEquals(sdk.getPath(), symbols.get("SdkSourceFilesDirectory"));
        assertEquals(sdk.getPath(), symbols.get("SdkCdtProjectVariable"));
        assertEquals("2.0.0", symbols.get("SdkVersionValue"));
        assertEquals("2.0.0", symbols.get("SdkBuildVersionValue"));
        assertEquals("SDK_2.0_K64", symbols.get("SdkRepositoryId"));
        assertEquals(SDK_REPOSITORY, symbols.get("SdkRepositoryName"));
        assertArrayEquals(new String[] { "platform" }, (String[]) symbols.get("SdkLibraryModes"));
        assertEquals("2.1.0", symbols.get("SdkVersionValue_driver_gpio"));
        // The source types, paths and files arrays run in parallel: index 0 is a src entry at
        // platform/drivers/gpio with fsl_gpio.c, and index 1 is a c_include entry with fsl_gpio.h.
        assertArrayEquals(new String[] { "src", "c_include" }, (String[]) symbols.get("SdkComponentSourceTypes_driver_gpio"));
        assertArrayEquals(new String[] { "platform/drivers/gpio", "platform/drivers/gpio" }, (String[]) symbols.get("SdkComponentSourcePaths_driver_gpio"));
        assertArrayEquals(new String[] { "fsl_gpio.c", "fsl_gpio.h" }, (String[]) symbols.get("SdkComponentSourceFiles_driver_gpio"));
        assertArrayEquals(new String[] { "gcc" }, (String[]) symbols.get("SdkComponentSourceCompilers_startup_startup"));
        // A component with no compilers or variants gets no symbol at all, so get returns null
        // rather than an empty array.
        assertNull(symbols.get("SdkComponentSourceCompilers_driver_gpio"));
        assertNull(symbols.get("SdkComponentSourceVariants_driver_gpio"));

        List<String> ids = Arrays.asList((String[]) symbols.get("SdkPeGenToolchainIds_armgcc"));
        List<String> values = Arrays.asList((String[]) symbols.get("SdkPeGenToolchainValues_armgcc"));
        // The id and value arrays run in parallel but in no fixed order, so the ids are compared
        // as sets and each value is found by the index of its id.
        assertEquals(new HashSet<String>(Arrays.asList("gnu_c_defines", "gnu_c_optimization")), new HashSet<String>(ids));
        assertEquals("-O0", values.get(ids.indexOf("gnu_c_optimization")));
        // A list value is stored as "#stringList#" followed by the name of another symbol that
        // holds the items, here the two defines checked next.
        assertEquals("#stringList#SdkPeGenToolchainListValue_armgcc_gnu_c_defines", values.get(ids.indexOf("gnu_c_defines")));
        assertArrayEquals(new String[] { "CPU_$|package|", "DEBUG" }, (String[]) symbols.get("SdkPeGenToolchainListValue_armgcc_gnu_c_defines"));
        assertEquals(Collections.singletonList("armgcc"), symbols.get("SdkPeGenPossibleActiveToolchains"));

        assertEquals(sdk.getPath(), extender.getProjectOptionForScript("SdkSourceFilesDirectory"));
        assertEquals(sdk.getPath(), extender.getProjectOptionForScript("SdkSourceFilesDirectoryAbsolutePath"));
        assertEquals("2.0.0", extender.getProjectOptionForScript("SdkBuildVersionValue"));
        // SdkLibraryModes is not offered as a script option, so reading it gives null.
        assertNull(extender.getProjectOptionForScript("SdkLibraryModes"));
        assertTrue(extender.setProjectOptionFromScript("SdkSourceFilesDirectory", "${PROJECT_LOC}/SDK"));
        assertTrue(Fixtures.read(project, ".cproject").contains("value=\"${PROJECT_LOC}/SDK\""));
        // The absolute path resolves ${PROJECT_LOC} to the project location, while the stored
        // value keeps the variable.
        assertEquals(project.getLocation() + "/SDK", extender.getProjectOptionForScript("SdkSourceFilesDirectoryAbsolutePath"));
        assertFalse(extender.setProjectOptionFromScript("SdkLibraryModes", "platform"));
        assertFalse(extender.setProjectOptionFromScript("Unknown", "x"));
    }

    @Test
    public void configurationProblemsNameWhatIsWrongWithTheSdkPath() throws Exception {
        File sdk = PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY);
        IProject project = PeProjects.project("problems", sdk);
        ProjectPE projectPE = load(project);
        PEProjectExtenderSDK extender = PeProjects.extender(projectPE);
        assertEquals(Collections.emptyList(), extender.getConfigurationProblems());

        File noVersion = Fixtures.tempDir();
        File otherDevice = Fixtures.tempDir();
        Fixtures.write(otherDevice, "ksdk_manifest.xml", Fixtures.MANIFEST.replace(Fixtures.PACKAGE, "MKL25Z128VLK4"));
        // The SLASHED variable's value ends in "//", so the separator rule is tested after
        // variable resolution.
        new com.lorridor.core.compiler.BuildSettingsReader(project).setCdtStringVariable("SLASHED", sdk.getPath() + "//", false);
        // Each row holds the path to set followed by the expected problems in order. The empty
        // path and the relative path each yield two problems.
        String[][] cases = {
                { "", KsdkMessages.PEProjectExtender_CfgProblem_Empty_Message, "No SDK version was found in the manifest of ." },
                { "${NO_SUCH_VARIABLE}", "The SDK path (environment variable) ${NO_SUCH_VARIABLE} does not name an existing folder." },
                { "${SLASHED}", "The SDK path (environment variable) must not end with a path separator." },
                { sdk.getPath() + "//", "The SDK path (absolute path) must not end with a path separator." },
                { "relative/sdk", "The SDK path (absolute path) relative/sdk does not name an existing folder.",
                        "No SDK version was found in the manifest of relative/sdk." },
                { noVersion.getPath(), "No SDK version was found in the manifest of " + noVersion.getPath() + "." },
                { otherDevice.getPath(), "The processor package " + Fixtures.PACKAGE + " is not supported by SDK 2.0.0 in " + otherDevice.getPath() + "." },
        };
        for (String[] c : cases) {
            extender.setSdkSourceFilesDirectory(c[0]);
            // manifestLazyLoad after each new path makes the problems describe that folder rather
            // than the one loaded before.
            extender.manifestLazyLoad();
            // The path is used as the assertion message, so a failure names its row.
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), extender.getConfigurationProblems());
        }
        projectPE.GeneratedCodeFrozen = "true";
        // Once generated code is frozen, the extender returns null, meaning it did not check.
        assertNull(extender.getConfigurationProblems());
    }

    @Test
    public void switchMovesSupportedBeansToTheRepository() throws Exception {
        IProject project = PeProjects.project("switch", PeProjects.sdk("KSDK130", OLD_REPOSITORY).getPath(), PeProjects.peFile("false",
                PeProjects.options(OLD_REPOSITORY), PeProjects.cpu(OLD_REPOSITORY) + PeProjects.beans(OLD_REPOSITORY)));
        ProjectPE projectPE = load(project);

        // The switch runs as a job with this name, so the checks wait for it.
        PEProjectOptionsSDK.switchRepositoryHandler(projectPE, "SDK 2.0", null, true);
        Fixtures.waitForJobs("Switching current repository to: SDK 2.0");

        assertEquals(Fixtures.PACKAGE + "@" + SDK_REPOSITORY, PeProjects.bean(project, "Cpu"));
        assertEquals("fsl_gpio@" + SDK_REPOSITORY, PeProjects.bean(project, "GPIO1"));
        // PORT1 moves as an inherited bean and Old stays in OLD_REPOSITORY as unsupported. Own has
        // no repository and prints as null.
        assertEquals("inherited", "fsl_port@" + SDK_REPOSITORY, PeProjects.bean(project, "PORT1"));
        assertEquals("unsupported", "fsl_gpio@" + OLD_REPOSITORY, PeProjects.bean(project, "Old"));
        assertEquals("no repository", "my_component@null", PeProjects.bean(project, "Own"));
        assertEquals(SDK_REPOSITORY, projectPE.getActiveCpu().getComponentRepository().getName());
    }

    @Test
    public void exportDescriptionNamesTheSdkVersion() throws Exception {
        IProject project = PeProjects.project("export", PeProjects.sdk("SDK_2.0_K64", SDK_REPOSITORY));
        PEProjectExtenderSDK extender = PeProjects.extender(load(project));
        assertEquals("Project created for SDK 2.0.0.", extender.getProjectDescriptinForExport());
        extender.setSdkSourceFilesDirectory(Fixtures.tempDir().getPath());
        // An empty folder has no SDK version, so the export description becomes null.
        assertNull(extender.getProjectDescriptinForExport());
    }
}

/*
 * Tests the static manifestLoad against small SDK folders built from the manifest, device and
 * component helpers. It checks which manifest becomes the main one, which sibling manifests merge
 * into it, and how versions and repository id and name are taken. It also checks the exact problem
 * texts. The @Before and @After methods point the loader's problem log at this test's list and
 * then detach it, so each test counts only its own problems.
 */
package com.lorridor.core.kpsdk.preferences;

import static com.lorridor.sdk.tests.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor;
import com.lorridor.sdk.tests.Fixtures;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PEProjectExtenderSDK.manifestLoad and the manifest selection and merging of MultipleManifestLoader. */
public class ManifestLoadTest {
    /**
     * This is the ksdk and api header of a format 1.2 manifest for SDK_2.0 version 2.0.0, shared
     * by most manifests below.
     */
    private static final String KSDK = "<ksdk id=\"SDK_2.0\" name=\"SDK 2.0\" version=\"2.0.0\"/><api version=\"2.0.0\"/>";
    /**
     * JUnit 4 creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> problems = new ArrayList<String>();

    @Before
    public void collectProblems() {
        MultipleManifestLoader.setProblemsLogForJUnitTest(problems);
    }

    @After
    public void logProblems() {
        // Detaching the list keeps loads in other test classes from appending to it.
        MultipleManifestLoader.setProblemsLogForJUnitTest(null);
    }

    /**
     * Passing "" for ksdk gives a manifest with no ksdk or api element, as the usb manifest below
     * uses.
     */
    private static String manifest(String formatVersion, String ksdk, String devices, String components) {
        return "<manifest format_version=\"" + formatVersion + "\">" + ksdk + "<devices>" + devices + "</devices><components>"
                + components + "</components></manifest>";
    }

    /**
     * The package name is the full name plus "P", so device("D2", "cm0") is found by package
     * "D2P".
     */
    private static String device(String fullName, String core) {
        return "<device full_name=\"" + fullName + "\" name=\"" + fullName + "\"><core name=\"" + core + "\"/><package name=\""
                + fullName + "P\"/></device>";
    }

    /**
     * The component's id in the descriptor is type plus "_" plus name, so component("spi") is
     * looked up as "driver_spi".
     */
    private static String component(String name) {
        return "<component name=\"" + name + "\" type=\"driver\" api_version=\"1.0\"><source path=\"src/" + name
                + "\" type=\"src\"><files mask=\"*.c\"/></source></component>";
    }

    @Test
    public void namedManifestIsMainAndSiblingsMergeUnlessTheyConflict() {
        File sdk = Fixtures.tempDir();
        write(sdk, "ksdk_manifest.xml", manifest("1.2", KSDK, device("D1", "cm4"), component("uart")));
        write(sdk, "extra_manifest.xml", manifest("1.2", KSDK, device("D2", "cm0"), component("spi")));
        File conflicting = write(sdk, "conflict_manifest.xml", manifest("1.2", KSDK, device("D1", "cm7"), component("i2c")));
        File older = write(sdk, "old_manifest.xml", manifest("1.1", KSDK, device("D3", "cm4"), component("adc")));
        write(sdk, "middleware/usb/usb_manifest.xml", manifest("1.0", "", device("D4", "cm4"), component("usb")));

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertEquals("2.0.0", descriptor.getSdkBuildVersionValue());
        assertEquals("SDK_2.0", descriptor.getSdkRepositoryId());
        assertNotNull(descriptor.getDeviceByFullName("D1"));
        // D1 keeps the cm4 core of the main manifest, not cm7 from the rejected file.
        assertEquals("cm4", descriptor.getDeviceByFullName("D1").getCore());
        assertNotNull(descriptor.getDeviceByPackageName("D2P"));
        assertNotNull("two levels down", descriptor.getDeviceByFullName("D4"));
        assertNull(descriptor.getDeviceByFullName("D3"));
        assertNotNull(descriptor.getSdkComponentsDescriptor().getSdkComponentDescriptor("driver_spi"));
        assertNotNull(descriptor.getSdkComponentsDescriptor().getSdkComponentDescriptor("driver_usb"));
        assertNull(descriptor.getSdkComponentsDescriptor().getSdkComponentDescriptor("driver_i2c"));
        assertNull(descriptor.getSdkComponentsDescriptor().getSdkComponentDescriptor("driver_adc"));
        // There are exactly two problems, one for old and one for conflict. The usb manifest's
        // format 1.0 is not reported.
        assertEquals(problems.toString(), 2, problems.size());
        assertTrue(problems.toString(), problems.contains("#Manifest merge> Attribute format_version does not match in " + older.getAbsolutePath()));
        assertTrue(problems.toString(), problems.contains("#Manifest merge> Failed due to different content of tag 'device' with attribute "
                + "full_name=D1: Child tag not found: device/core. Found during merging " + conflicting.getAbsolutePath()));
    }

    @Test
    public void withoutNamedManifestTheOneWithFormatVersionFromOneTwoIsMain() {
        File sdk = Fixtures.tempDir();
        write(sdk, "a_manifest.xml", manifest("1.1", "<ksdk id=\"OLD\" name=\"Old\" version=\"1.1.0\"/>", device("D1", "cm4"), ""));
        write(sdk, "b_manifest.xml", manifest("1.2", KSDK, device("D2", "cm4"), component("uart")));

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertEquals("2.0.0", descriptor.getSdkBuildVersionValue());
        assertEquals("1.2", descriptor.getManifestFormatVersion());
        assertNull(descriptor.getDeviceByFullName("D1"));
        assertEquals(1, problems.size());
    }

    @Test
    public void mainManifestBelowOneTwoMergesNothing() {
        File sdk = Fixtures.tempDir();
        File main = write(sdk, "sdk_manifest.xml", manifest("1.1", KSDK, device("D1", "cm4"), ""));
        write(sdk, "more_manifest.xml", manifest("1.1", KSDK, device("D2", "cm4"), ""));

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertNull(descriptor.getDeviceByFullName("D2"));
        assertEquals("[#Manifest merge> Manifest format_version insuficient for loading additional manifests: " + main.getAbsolutePath() + "]",
                problems.toString());
    }

    @Test
    public void withoutManifestTheVersionFileUnderDocGivesTheVersion() {
        File sdk = Fixtures.tempDir();
        write(sdk, "doc/Kinetis_SDK_Version.xml", "<ksdk version=\"1.1.0\"/>");

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertEquals("1.1.0", descriptor.getSdkVersionNumber());
        assertEquals("1.1.0", descriptor.getSdkBuildVersionValue());
        assertEquals(sdk.getPath(), descriptor.getSdkRootDirectory());
        assertNull(PEProjectExtenderSDK.manifestLoad(Fixtures.tempDir().getPath()).getSdkVersionNumber());
    }

    @Test
    public void sdk13RepositoryIdAndNameAreBuiltFromTheDeviceNames() {
        File sdk = Fixtures.tempDir();
        write(sdk, "ksdk_manifest.xml", manifest("1.2", "<ksdk id=\"KSDK130\" name=\"KSDK 1.3.0\" version=\"1.3.0\"/><api version=\"1.3.0\"/>",
                device("MK64", "cm4"), component("uart")));

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertEquals("KSDK130_MK64", descriptor.getSdkRepositoryId());
        assertEquals("KSDK 1.3.0 MK64", descriptor.getSdkRepositoryName());
    }

    @Test
    public void componentsTagOverridesTheRepository() {
        File sdk = Fixtures.tempDir();
        write(sdk, "ksdk_manifest.xml", manifest("1.2", KSDK, device("D1", "cm4"), component("uart"))
                .replace("<components>", "<components for=\"Other repo\" id=\"OTHER\">"));

        SdkManifestDescriptor descriptor = PEProjectExtenderSDK.manifestLoad(sdk.getPath());

        assertEquals("OTHER", descriptor.getSdkRepositoryId());
        assertEquals("Other repo", descriptor.getSdkRepositoryName());
    }
}

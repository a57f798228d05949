/*
 * Loads the sample SDK manifest once and checks how SdkManifestDescriptor finds devices, boards
 * and compilers. Its ManifestHelper, bound to a device or package and a compiler, fills in $|name|
 * and $[name] variables, turns file masks into regular expressions and lists matching files from
 * disk. The tests also cover linker paths, a fully resolved manifest, rejection of unknown devices
 * or packages, and SdkVersion parsing and ordering. The static fields are shared by all tests and
 * set once in load, so no test may change them.
 */
package com.lorridor.core.kpsdk.preferences.descriptors;

import static com.lorridor.sdk.tests.Fixtures.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorridor.core.kpsdk.preferences.PEProjectExtenderSDK;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor.ManifestHelper;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor.SdkVersion;
import com.lorridor.sdk.tests.Fixtures;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** SdkManifestDescriptor, its ManifestHelper and SdkVersion on the sample SDK. */
public class SdkManifestDescriptorTest {
    private static File sdk;
    private static SdkManifestDescriptor manifest;
    private static ManifestHelper helper;

    /**
     * The manifest is loaded before the helper because the helper comes from it. Every test then
     * reads the same instances.
     */
    @BeforeClass
    public static void load() {
        sdk = Fixtures.sampleSdk();
        manifest = PEProjectExtenderSDK.manifestLoad(sdk.getPath());
        helper = manifest.getManifestHelper(PACKAGE, "gcc");
    }

    @Test
    public void devicesAreFoundByPackageAndByFullName() {
        SdkDeviceDescriptor device = manifest.getDeviceByPackageName(PACKAGE);
        assertEquals("MK64FN1M0xxx12", device.getFullName());
        assertEquals("MK64F12", device.getName());
        assertEquals("cm4", device.getCore());
        assertTrue(device.hasFPU());
        // A lookup by full name returns the same object as the lookup by package, while a full
        // name passed as a package name finds nothing.
        assertTrue(device == manifest.getDeviceByFullName("MK64FN1M0xxx12"));
        assertNull(manifest.getDeviceByPackageName("MK64FN1M0xxx12"));
        assertEquals(new HashSet<String>(Arrays.asList("gcc", "clang")), new HashSet<String>(manifest.getCompilers()));
        assertEquals("FRDM-K64F", manifest.getSdkBoardsDescriptor().getSdkBoardDescriptors("frdmk64f").iterator().next().getPexName());
        // The board's processor is the same device instance, so boards and devices share their
        // descriptors.
        assertTrue(device == manifest.getSdkBoardsDescriptor().getSdkBoardDescriptorByPexName("FRDM-K64F").getProcessor());
    }

    @Test
    public void helperResolvesVariablesAndKeepsUnknownOnes() {
        // Both variable syntaxes, $|name| and $[name], are resolved: device gives MK64F12,
        // device_full_name gives MK64FN1M0xxx12, and compiler, core and package come from the
        // helper's binding.
        assertEquals("MK64F12/MK64FN1M0xxx12/gcc/cm4/" + PACKAGE, helper.resolveVariables("$|device|/$[device_full_name]/$[compiler]/$|core|/$|package|"));
        String unknown = helper.resolveVariables("$|device|_$|board|");
        // A variable the helper has no value for, here board, is kept verbatim rather than dropped
        // or emptied.
        assertEquals("MK64F12_$|board|", unknown);
        assertTrue(SdkManifestDescriptor.containsUnresolvedVariable(unknown));
        // Each leftover variable is swapped for the given text, so "MK64F12_$|board|" becomes
        // "MK64F12_*".
        assertEquals("MK64F12_*", SdkManifestDescriptor.replaceAllVariablesWith(unknown, "*"));
        assertFalse(SdkManifestDescriptor.containsUnresolvedVariable("MK64F12"));
        assertEquals("MK64F12", SdkManifestDescriptor.resolveVariables("$|device|", "MK64F12", null, null, null, null));
        // A helper built from a device with a null package leaves $|package| unresolved.
        assertEquals("$|package|", manifest.getManifestHelper(manifest.getDeviceByPackageName(PACKAGE), "gcc", null).resolveVariables("$|package|"));
    }

    @Test
    public void fileMaskBecomesRegex() {
        // The variable is resolved first, then the literal dot is escaped and * becomes .*, giving
        // "startup_MK64F12\\..*".
        assertEquals("startup_MK64F12\\..*", helper.regexFromFileMask("startup_$|device|.*"));
        // ? becomes a single "." that matches any one character, and the static form needs no
        // variable values.
        assertEquals(".*_startup\\..", SdkManifestDescriptor.regexFromFileMask("*_startup.?", null, null, null, null, null));
        assertTrue("startup_MK64F12.S".matches(helper.regexFromFileMask("startup_$[device].?")));
        // The escaped dot matches only a real dot, so "xS" fails where ".S" passed.
        assertFalse("startup_MK64F12xS".matches(helper.regexFromFileMask("startup_$[device].?")));
    }

    @Test
    public void componentAndBoardFilesAreListedFromDisk() {
        SdkComponentsDescriptor components = manifest.getSdkComponentsDescriptor();
        // With no filters, both gpio files are returned as absolute paths. Sets are compared
        // because the order is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList(new File(sdk, "platform/drivers/gpio/fsl_gpio.c").getAbsolutePath(),
                new File(sdk, "platform/drivers/gpio/fsl_gpio.h").getAbsolutePath())),
                new HashSet<String>(helper.getComponentFiles(components.getSdkComponentDescriptor("gpio", "driver"), null, null)));
        // The third argument filters by source type, so "c_include" keeps only the header.
        assertEquals(Arrays.asList(new File(sdk, "platform/drivers/gpio/fsl_gpio.h").getAbsolutePath()),
                Arrays.asList(helper.getComponentFiles(components.getSdkComponentDescriptor("gpio", "driver"), null, "c_include").toArray()));
        assertEquals(Arrays.asList(new File(sdk, "platform/devices/MK64F12/startup/gcc/startup_MK64F12.S").getAbsolutePath()),
                Arrays.asList(helper.getComponentFiles(components.getSdkComponentDescriptor("startup", "startup"), null, null).toArray()));
        SdkBoardsDescriptor.SdkBoardDescriptor board = manifest.getSdkBoardsDescriptor().getSdkBoardDescriptorByPexName("FRDM-K64F");
        // Board files are listed the same way, from the board's folder.
        assertEquals(Arrays.asList(new File(sdk, "boards/frdmk64f/board.c").getAbsolutePath()), Arrays.asList(helper.getBoardFiles(board).toArray()));
    }

    @Test
    public void sourceWithoutAMaskResolvesAndListsItsWholeDirectory() {
        // The source has a path, a null file mask and the type "src".
        SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource noMask =
                new SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource.Builder("platform/drivers/gpio", null, "src").build();
        SdkComponentsDescriptor.SdkComponentDescriptor gpio = new SdkComponentsDescriptor.SdkComponentDescriptor("gpio", "driver", "2.0.0", Arrays.asList(noMask), null);
        SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource resolved = helper.resolveVariables(gpio).getSources().iterator().next();
        // Resolving variables keeps a null mask null and does not turn it into a pattern.
        assertNull(resolved.getFileMask());
        // A source without a mask stands for every file in its directory.
        assertEquals(new HashSet<String>(Arrays.asList(new File(sdk, "platform/drivers/gpio/fsl_gpio.c").getAbsolutePath(),
                new File(sdk, "platform/drivers/gpio/fsl_gpio.h").getAbsolutePath())), helper.getAllFiles(Arrays.asList(noMask)));
    }

    @Test
    public void linkerPathsFollowDeviceCompilerAndPackage() {
        SdkDeviceDescriptor device = manifest.getDeviceByPackageName(PACKAGE);
        // The linker folder resolves the device and compiler into the path, giving one entry for
        // gcc.
        assertEquals(Arrays.asList("platform/devices/MK64F12/linker/gcc"), manifest.getLinkerPaths(device, "gcc", null, PACKAGE));
        // For clang the result is an empty list, because the manifest has no linker component for
        // that compiler.
        assertTrue(manifest.getLinkerPaths(device, "clang", null, PACKAGE).isEmpty());
        // A manifest loaded from an empty folder returns null rather than an empty list.
        assertNull(PEProjectExtenderSDK.manifestLoad(Fixtures.tempDir().getPath()).getLinkerPaths(device, "gcc", null, PACKAGE));
    }

    @Test
    public void resolvedManifestHasResolvedComponentsAndToolchains() {
        // The helper produces a whole manifest with its variables filled in, so components and
        // toolchains can be read without further resolving.
        SdkManifestDescriptor resolved = helper.resolveVariables();
        SdkComponentsDescriptor.SdkComponentDescriptor linker = resolved.getSdkComponentsDescriptor().getSdkLinkerComponentDescriptor();
        SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource source = linker.getSources().iterator().next();
        assertEquals("platform/devices/MK64F12/linker/gcc", source.getPath());
        // The linker file mask had its package variable replaced, giving the package name followed
        // by "_flash.ld".
        assertEquals(PACKAGE + "_flash.ld", source.getFileMask());
        // The toolchain's define list also went through resolving, so the CPU define carries the
        // package name.
        assertArrayEquals(new String[] { "CPU_" + PACKAGE, "DEBUG" },
                resolved.getSdkToolchainsDescriptor().getSdkToolchainDescriptor("armgcc").getOptionById("gnu.c.defines").getValues());
        assertEquals("2.0.0", resolved.getSdkVersionNumber());
        assertEquals("SDK_2.0_K64", resolved.getSdkRepositoryId());
        assertEquals("SDK 2.0 K64", resolved.getSdkRepositoryName());
        // The root directory keeps the form it was loaded with, without a trailing separator.
        assertEquals(sdk.getPath(), resolved.getSdkRootDirectory());
    }

    @Test
    public void helperRejectsUnknownDeviceOrPackage() {
        // An unknown package fails at once with IllegalArgumentException whose message starts by
        // naming it.
        try {
            manifest.getManifestHelper("NO_SUCH_PACKAGE", "gcc");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Device not found: NO_SUCH_PACKAGE"));
        }
        try {
            // A package that the given device does not contain is rejected too, even though the
            // device itself is valid.
            manifest.getManifestHelper(manifest.getDeviceByPackageName(PACKAGE), "gcc", "OTHER_PACKAGE");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not contain selected package 'OTHER_PACKAGE'"));
        }
    }

    @Test
    public void versionsParseAndCompare() {
        // Missing parts count as zero and suffix case is ignored, so "1.0-GA1" equals "1.0.0-ga1".
        assertEquals(new SdkVersion("1.0-GA1"), new SdkVersion("1.0.0-ga1"));
        // Equal versions must also share a hash code, here "1.2" and "1.2.0".
        assertEquals(new SdkVersion("1.2").hashCode(), new SdkVersion("1.2.0").hashCode());
        // On the same number, RC sorts before GA, and GA sorts before GA1.
        assertTrue(new SdkVersion("1.0.0-RC3").compareTo(new SdkVersion("1.0.0-GA")) < 0);
        assertTrue(new SdkVersion("1.0.0-GA").compareTo(new SdkVersion("1.0.0-GA1")) < 0);
        // A version without a suffix sorts below the same number with "-RC1".
        assertTrue(new SdkVersion("1.0.0").compareTo(new SdkVersion("1.0.0-RC1")) < 0);
        // Parts compare as numbers, not text: 10 > 9, so "1.10" is greater than "1.9.9".
        assertTrue(new SdkVersion("1.10").compareTo(new SdkVersion("1.9.9")) > 0);
        // "-" also separates parts, so 12 against 11 decides the order.
        assertTrue(new SdkVersion("1-12").compareTo(new SdkVersion("1-11")) > 0);
        // A part that is not a number counts as 0, so "1.x.3" equals "1.0.3".
        assertEquals(new SdkVersion("1.0.3"), new SdkVersion("1.x.3"));
        // An unknown suffix such as "beta" is treated as no suffix.
        assertEquals(new SdkVersion("1.0.0"), new SdkVersion("1.0.0-beta"));
        // Null sorts below any version, and two nulls compare as equal.
        assertTrue(SdkVersion.compare((String) null, "1.0") < 0);
        assertTrue(SdkVersion.compare("1.0", (String) null) > 0);
        assertEquals(0, SdkVersion.compare((SdkVersion) null, (SdkVersion) null));
        assertTrue(SdkVersion.compare(SdkVersion.SDK_VERSION_1_3_0, "1.2.0-GA") > 0);
    }

    @Test
    public void versionChecksNeedAManifestVersion() {
        // The sample manifest declares 2.0.0, so it counts as equal to "2.0" and as lower than or
        // equal to "2.0.1".
        assertTrue(manifest.isSdkVersionGreaterOrEqual("2.0.0"));
        assertTrue(manifest.isSdkVersionGreater(SdkVersion.SDK_VERSION_1_3_0));
        assertFalse(manifest.isSdkVersionLower(SdkVersion.SDK_VERSION_1_2_0_GA));
        assertTrue(manifest.isSdkVersionEqualTo("2.0"));
        assertTrue(manifest.isSdkVersionLowerOrEqual("2.0.1"));
        // A manifest loaded from an empty folder has no version, and every comparison then throws
        // IllegalStateException.
        SdkManifestDescriptor noVersion = PEProjectExtenderSDK.manifestLoad(Fixtures.tempDir().getPath());
        try {
            noVersion.isSdkVersionGreater("1.0");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Manifest SDK version is null", e.getMessage());
        }
        try {
            noVersion.isSdkVersionLowerOrEqual(SdkVersion.SDK_VERSION_1_0_0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Manifest SDK version is null", e.getMessage());
        }
    }
}

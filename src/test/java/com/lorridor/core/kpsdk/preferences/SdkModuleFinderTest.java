/*
 * Checks that SdkModuleFinder.detectSdkPathsForModule maps a source file name to the SDK-relative
 * include folders of the component that holds it, for a given package, SDK root and compiler. It
 * returns null when no component's file masks cover the name for that compiler.
 */
package com.lorridor.core.kpsdk.preferences;

import static com.lorridor.sdk.tests.Fixtures.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.lorridor.sdk.tests.Fixtures;

import java.io.File;

import org.junit.Test;

/** SdkModuleFinder.detectSdkPathsForModule on the sample SDK. */
public class SdkModuleFinderTest {
    private final File sdk = Fixtures.sampleSdk();

    @Test
    public void sourceFileGivesTheIncludeDirectoriesOfItsComponent() {
        assertArrayEquals(new String[] { "platform/drivers/gpio" },
                SdkModuleFinder.detectSdkPathsForModule("fsl_gpio.c", PACKAGE, sdk.getPath(), "gcc"));
        // A root with a trailing slash gives the same relative form as one without.
        assertArrayEquals(new String[] { "platform/devices/MK64F12/startup/gcc" },
                SdkModuleFinder.detectSdkPathsForModule("startup_MK64F12.S", PACKAGE, sdk.getPath() + "/", "gcc"));
    }

    @Test
    public void fileNoComponentHoldsGivesNull() {
        assertNull(SdkModuleFinder.detectSdkPathsForModule("main.c", PACKAGE, sdk.getPath(), "gcc"));
        // The empty file lies inside the gpio component folder, yet the result stays null because
        // only files matching the component's masks count.
        Fixtures.write(sdk, "platform/drivers/gpio/other.c", "");
        assertNull("in a component folder, but not in its masks",
                SdkModuleFinder.detectSdkPathsForModule("other.c", PACKAGE, sdk.getPath(), "gcc"));
        // The startup source sits under the gcc folder, so it is not found for clang.
        assertNull("a source for another compiler", SdkModuleFinder.detectSdkPathsForModule("startup_MK64F12.S", PACKAGE, sdk.getPath(), "clang"));
    }
}

/*
 * Wraps the IDE workbench application. start creates the workbench from the class attribute of the
 * first run element of its application extension and runs it on the calling thread. Meanwhile a
 * daemon thread waits for the workbench, runs the JUnit classes, stores the failure count in
 * failed and then posts a close to the UI thread. Closing the workbench makes workbench.start
 * return, so failed already holds its value when start reads it for the exit code.
 */
package com.lorridor.sdk.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the Eclipse IDE application and, once its workbench is up, every *Test class of this
 * fragment (whose path contains the system property "tests", when set) on a non-UI thread; then closes the workbench. Exits non-zero when a test failed or
 * none ran.
 */
public class TestRunnerApplication implements IApplication {
    /**
     * Stays -1 until runTests returns, so if the test thread throws first, start exits with 1;
     * volatile because the test thread writes it and the main thread reads it.
     */
    private volatile int failed = -1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        IConfigurationElement ide = Platform.getExtensionRegistry()
                .getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run")[0];
        IApplication workbench = (IApplication) ide.createExecutableExtension("class");
        Thread tests = new Thread(() -> {
            try {
                // Polls every 200 ms because the workbench only comes up once workbench.start runs
                // below on the main thread.
                while (!PlatformUI.isWorkbenchRunning()) {
                    Thread.sleep(200);
                }
                Thread.sleep(2000);
                failed = runTests();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the workbench closes and start returns even when the tests
                // threw.
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
            }
        }, "tests");
        // As a daemon, a test thread still blocked after the workbench closes does not keep the
        // JVM from exiting.
        tests.setDaemon(true);
        tests.start();
        workbench.start(context);
        // EXIT_OK only for exactly zero failures; -1 and any positive count both give 1.
        return failed == 0 ? EXIT_OK : Integer.valueOf(1);
    }

    private int runTests() throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        List<Class<?>> classes = new ArrayList<>();
        Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // An unset tests property reads as "", which every path contains, so all classes run.
            if (path.contains(System.getProperty("tests", ""))) {
                // Entry paths start with a slash: /com/lorridor/sdk/tests/FooTest.class becomes
                // com.lorridor.sdk.tests.FooTest.
                classes.add(bundle.loadClass(path.substring(1, path.length() - ".class".length()).replace('/', '.')));
            }
        }
        JUnitCore junit = new JUnitCore();
        junit.addListener(new RunListener() {
            @Override
            public void testFinished(Description description) {
                System.out.println("test " + description.getDisplayName());
            }

            @Override
            public void testFailure(Failure failure) {
                System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
            }
        });
        Result result = junit.run(classes.toArray(new Class<?>[0]));
        int failures = result.getFailureCount();
        System.out.println((result.getRunCount() - failures) + " passed, " + failures + " failed");
        // Zero tests run counts as a failure, for example when the tests filter matches no path.
        return result.getRunCount() == 0 ? 1 : failures;
    }

    @Override
    public void stop() {
    }
}

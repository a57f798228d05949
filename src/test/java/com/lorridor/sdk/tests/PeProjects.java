package com.lorridor.sdk.tests;

import static com.lorridor.sdk.tests.Fixtures.PACKAGE;

import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.kpsdk.preferences.PEProjectExtenderSDK;
import com.lorridor.core.repositories.ComponentRepositoryCenter;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/** Installed component repositories and PE projects (LorriDor.pe) for the tests. */
public final class PeProjects {
    public static final String SDK_REPOSITORY = "SDK 2.0 K64";
    public static final String OLD_REPOSITORY = "KSDK 1.3.0";
    public static final String C_NATURE = "org.eclipse.cdt.core.cnature";
    private static File repositories;

    private PeProjects() {
    }

    /** Installs the two repositories (once) and points the PE stand-in at them. */
    public static synchronized void installRepositories() {
        if (repositories == null) {
            repositories = Fixtures.tempDir();
            Fixtures.write(repositories, "sdk20/repository.xml", repository("SDK_2.0_K64", SDK_REPOSITORY, 2));
            Fixtures.write(repositories, "ksdk130/repository.xml", repository("KSDK130", OLD_REPOSITORY, 1));
        }
        System.setProperty(ComponentRepositoryCenter.REPOSITORIES_PROPERTY, repositories.getPath());
    }

    private static String repository(String id, String name, int major) {
        return "<repository id=\"" + id + "\" name=\"" + name + "\">"
                + "<component name=\"" + PACKAGE + "\" kind=\"CPU\"><feature name=\"SDK_SUPPORT\"/>"
                + "<feature name=\"KSDK_VERSION_MAJOR\" value=\"" + major + "\"/><feature name=\"KSDK_VERSION_" + id + "\" value=\"1\"/></component>"
                + "<component name=\"fsl_gpio\"/><component name=\"fsl_port\"/></repository>";
    }

    /** The SDK folder of the sample manifest, saying it needs repository name with id. */
    public static File sdk(String id, String name) {
        File sdk = Fixtures.sampleSdk();
        Fixtures.write(sdk, "ksdk_manifest.xml", Fixtures.MANIFEST.replace("id=\"SDK_2.0_K64\" name=\"SDK 2.0 K64\"",
                "id=\"" + id + "\" name=\"" + name + "\""));
        return sdk;
    }

    /** The active CPU bean of the repository, for PACKAGE, with PEx_SdkSupport. */
    public static String cpu(String repository) {
        return "<CPU name=\"Cpu\" component=\"" + PACKAGE + "\" repository=\"" + repository + "\" type=\"MK64FN1M0LL12\" variant=\""
                + PACKAGE + "\" active=\"true\"><ScriptVariable name=\"PEx_SdkSupport\" value=\"yes\"/>"
                + "<ScriptVariable name=\"PEx_OriginSDKRepositoryNameInDb\" value=\"" + repository + "\"/></CPU>";
    }

    /** A GPIO bean that inherits a PORT bean, an unsupported bean, and a bean from no repository. */
    public static String beans(String repository) {
        return "<Bean name=\"GPIO1\" component=\"fsl_gpio\" repository=\"" + repository + "\">"
                + "<Bean name=\"PORT1\" component=\"fsl_port\" repository=\"" + repository + "\"/></Bean>"
                + "<Bean name=\"Old\" component=\"fsl_gpio\" repository=\"" + repository + "\" unsupported=\"true\"/>"
                + "<Bean name=\"Own\" component=\"my_component\"/>";
    }

    /** LorriDor.pe with these options and beans. */
    public static String peFile(String frozen, String options, String beans) {
        return "<LorriDor><PEproject><GeneratedCodeFrozen>" + frozen + "</GeneratedCodeFrozen><Options>" + options
                + "</Options><Beans>" + beans + "</Beans></PEproject></LorriDor>";
    }

    /** The options as the extender saves them for an SDK of that build version and repository. */
    public static String options(String repository) {
        return "<SdkSourceFilesDirectory>${PROJECT_KSDK_PATH}</SdkSourceFilesDirectory>"
                + "<SdkLibraryModes><Item>platform</Item></SdkLibraryModes><SdkVersionValue>2.0.0</SdkVersionValue>"
                + "<SdkRepositoryName>" + repository + "</SdkRepositoryName>";
    }

    /** A C project with PROJECT_KSDK_PATH = ksdkPath and the given LorriDor.pe. */
    public static IProject project(String name, String ksdkPath, String peFile) {
        installRepositories();
        return Fixtures.project(name, new String[] { C_NATURE },
                ".cproject", Fixtures.cproject(Fixtures.ksdkMacro(ksdkPath), new String[0], new String[] { "\"CPU_" + PACKAGE + "\"" }),
                "LorriDor.pe", peFile);
    }

    /** A project on that SDK folder whose LorriDor.pe has the saved options and CPU of SDK_REPOSITORY. */
    public static IProject project(String name, File sdk) {
        return project(name, sdk.getPath(), peFile("false", options(SDK_REPOSITORY), cpu(SDK_REPOSITORY)));
    }

    /** Loads the project through ProjectManager on another thread, since loading may wait for a dialog. */
    public static CompletableFuture<ProjectPE> load(IProject project) {
        return CompletableFuture.supplyAsync(() -> ProjectManager.getDefault().findProjectByEclipseProject(project));
    }

    public static PEProjectExtenderSDK extender(ProjectPE project) {
        return (PEProjectExtenderSDK) project.getProjectExtender("com.lorridor.core.kpsdk.preferences.ExtenderFactorySDK");
    }

    /** The PEproject element of the project's LorriDor.pe as it is on disk. */
    public static Element peProject(IProject project) {
        try {
            return new SAXBuilder().build(new StringReader(Fixtures.read(project, "LorriDor.pe"))).getRootElement().getChild("PEproject");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** component@repository of the bean of that name (inherited beans included) in LorriDor.pe. */
    public static String bean(IProject project, String name) {
        for (Iterator<?> it = peProject(project).getChild("Beans").getDescendants(new ElementFilter()); it.hasNext();) {
            Element bean = (Element) it.next();
            if (name.equals(bean.getAttributeValue("name")) && bean.getAttribute("component") != null) {
                return bean.getAttributeValue("component") + "@" + bean.getAttributeValue("repository");
            }
        }
        return null;
    }
}

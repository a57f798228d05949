// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: project extender type.
package com.lorridor.core;

import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/** Adds options of its own to a PE project; the project calls it while loading, saving and scripting. */
public interface IPExProjectExtender {
    String getID();

    /** Offered each option element of the project file; true when this extender took it. */
    boolean loadProjectOption(Element item, Element options);

    /** Writes this extender's options as children of the options element. */
    boolean saveProjectOption(Element options);

    void allProjectOptionsLoadedFromDisk();

    void projectLoadCompleted();

    boolean setProjectOptionFromScript(String optionName, String value);

    String getProjectOptionForScript(String optionName);

    Collection<String> getConfigurationProblems();

    Map<String, Object> getGlobalSymbolsForScripts();

    String getProjectDescriptinForExport();
}

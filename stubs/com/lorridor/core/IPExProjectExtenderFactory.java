// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: extender factory type.
package com.lorridor.core;

import com.lorridor.core.PEinterface.IPEProject;

/** Contributed to the extension point com.lorridor.sdk.projectExtenders; makes one extender per project. */
public interface IPExProjectExtenderFactory {
    IPExProjectExtender createProjectExtender(IPEProject project);
}

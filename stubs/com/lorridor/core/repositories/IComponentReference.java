// Stand-in for the code-generation core "PE" (com.lorridor.core.repositories), which cannot be had.
package com.lorridor.core.repositories;

import com.lorridor.core.db.IProcessorDBInfo;

/** A component as one repository holds it. */
public interface IComponentReference {
    String getName();

    /** Null when the repository is not installed. */
    IComponentRepository getRepository();

    /** Null for a component that is not a CPU or whose repository is not installed. */
    IProcessorDBInfo getProcessorDBInfo();
}

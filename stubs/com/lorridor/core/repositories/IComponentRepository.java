// Stand-in for the code-generation core "PE" (com.lorridor.core.repositories), which cannot be had.
package com.lorridor.core.repositories;

/** An installed component repository. */
public interface IComponentRepository {
    String getName();

    String getId();
}

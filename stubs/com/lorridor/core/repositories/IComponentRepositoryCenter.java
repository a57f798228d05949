// Stand-in for the code-generation core "PE" (com.lorridor.core.repositories), which cannot be had.
package com.lorridor.core.repositories;

import java.util.Collection;

/** All installed component repositories. */
public interface IComponentRepositoryCenter {
    int KIND_CPU = 1;
    int KIND_COMPONENT = 2;

    Collection<IComponentRepository> getRepositories();

    IComponentRepository findRepositoryByName(String name);

    /**
     * The references of a component in every repository; a null or empty filter matches all.
     * kind is KIND_CPU or KIND_COMPONENT.
     */
    Collection<IComponentReference> findComponentReferences(String repositoryName, String category,
            String componentName, String version, int kind);
}

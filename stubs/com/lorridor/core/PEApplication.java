// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: the application object.
package com.lorridor.core;

import com.lorridor.core.repositories.ComponentRepositoryCenter;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.core.repositories.IComponentRepositoryCenter;

import java.io.File;
import java.util.Objects;

/** Gives access to the installed component repositories. */
public class PEApplication {
    private ComponentRepositoryCenter center;

    /** The installed repositories, read again when the repositories property names another directory. */
    public synchronized IComponentRepositoryCenter getComponentRepositoryCenter() {
        String directory = System.getProperty(ComponentRepositoryCenter.REPOSITORIES_PROPERTY);
        if (center == null || !Objects.equals(directory, center.getDirectory())) {
            center = new ComponentRepositoryCenter(directory);
        }
        return center;
    }

    /** True when the file exists in the folder of the CPU's repository. */
    public boolean fileExists(CPU cpu, String relativePath) {
        IComponentRepository repository = cpu.getComponentRepository();
        return repository instanceof ComponentRepositoryCenter.ComponentRepository
                && new File(((ComponentRepositoryCenter.ComponentRepository) repository).getFolder(), relativePath).isFile();
    }
}

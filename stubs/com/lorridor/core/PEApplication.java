// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: the application object.
package com.lorridor.core;

import com.lorridor.core.repositories.ComponentRepositoryCenter;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.core.repositories.IComponentRepositoryCenter;

import java.io.File;

/** Gives access to the installed component repositories. */
public class PEApplication {
    /** The repositories as installed now (read anew at each call). */
    public IComponentRepositoryCenter getComponentRepositoryCenter() {
        return new ComponentRepositoryCenter();
    }

    /** True when the file exists in the folder of the CPU's repository. */
    public boolean fileExists(CPU cpu, String relativePath) {
        IComponentRepository repository = cpu.getComponentRepository();
        return repository instanceof ComponentRepositoryCenter.ComponentRepository
                && new File(((ComponentRepositoryCenter.ComponentRepository) repository).getFolder(), relativePath).isFile();
    }
}

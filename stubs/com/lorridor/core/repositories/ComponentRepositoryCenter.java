// Stand-in for the code-generation core "PE" (com.lorridor.core.repositories), which cannot be had: the
// installed repositories, read from the folders under the directory that the Java system property
// lorridor.repositories names. Each folder holds repository.xml:
// <repository id="..." name="..."><component name="..." kind="CPU"><feature name="..." value="1"/></component></repository>
// and the repository's files (CPUs/<type>/SupportedSdkVersions/<v>/sdk_<v>.xml).
package com.lorridor.core.repositories;

import com.lorridor.core.db.IProcessorDBInfo;
import com.lorridor.core.db.IProcessorDBPeripheralInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** The repositories installed in one directory, read when the center is made. */
public class ComponentRepositoryCenter implements IComponentRepositoryCenter {
    public static final String REPOSITORIES_PROPERTY = "lorridor.repositories"; //$NON-NLS-1$

    private final String directory;
    private final List<IComponentRepository> repositories = new ArrayList<IComponentRepository>();

    public ComponentRepositoryCenter(String directory) {
        this.directory = directory;
        File[] folders = directory == null ? null : new File(directory).listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            File descriptor = new File(folder, "repository.xml"); //$NON-NLS-1$
            if (descriptor.isFile()) {
                try {
                    repositories.add(new ComponentRepository(folder, new SAXBuilder().build(descriptor)));
                } catch (Exception e) {
                    System.err.println("Repository " + folder + " is not readable: " + e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public Collection<IComponentRepository> getRepositories() {
        return repositories;
    }

    @Override
    public IComponentRepository findRepositoryByName(String name) {
        for (IComponentRepository repository : repositories) {
            if (repository.getName().equals(name)) {
                return repository;
            }
        }
        return null;
    }

    @Override
    public Collection<IComponentReference> findComponentReferences(String repositoryName, String category,
            String componentName, String version, int kind) {
        List<IComponentReference> result = new ArrayList<IComponentReference>();
        for (IComponentRepository repository : repositories) {
            if (matches(repositoryName, repository.getName())) {
                for (ComponentReference reference : ((ComponentRepository) repository).components) {
                    if (matches(componentName, reference.getName()) && reference.isCpu() == (kind == KIND_CPU)) {
                        result.add(reference);
                    }
                }
            }
        }
        return result;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    /** One installed repository and its folder. */
    public static class ComponentRepository implements IComponentRepository {
        private final File folder;
        private final String id;
        private final String name;
        final List<ComponentReference> components = new ArrayList<ComponentReference>();

        ComponentRepository(File folder, Document descriptor) {
            this.folder = folder;
            Element root = descriptor.getRootElement();
            id = root.getAttributeValue("id"); //$NON-NLS-1$
            name = root.getAttributeValue("name"); //$NON-NLS-1$
            for (Object component : root.getChildren("component")) { //$NON-NLS-1$
                components.add(new ComponentReference(this, (Element) component));
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getId() {
            return id;
        }

        public File getFolder() {
            return folder;
        }

        /** The component of that name, or null. */
        public ComponentReference findComponent(String componentName) {
            for (ComponentReference reference : components) {
                if (reference.getName().equals(componentName)) {
                    return reference;
                }
            }
            return null;
        }
    }

    /** A component of a repository; a CPU component carries its processor features. */
    public static class ComponentReference implements IComponentReference, IProcessorDBInfo, IProcessorDBPeripheralInfo {
        private final IComponentRepository repository;
        private final String name;
        private final boolean cpu;
        private final Map<String, String> features = new HashMap<String, String>();

        ComponentReference(IComponentRepository repository, Element component) {
            this.repository = repository;
            name = component.getAttributeValue("name"); //$NON-NLS-1$
            cpu = "CPU".equals(component.getAttributeValue("kind")); //$NON-NLS-1$ //$NON-NLS-2$
            for (Object feature : component.getChildren("feature")) { //$NON-NLS-1$
                Element element = (Element) feature;
                features.put(element.getAttributeValue("name"), element.getAttributeValue("value")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /** A component whose repository is not installed: it has a name and nothing else. */
        public ComponentReference(String name) {
            this.repository = null;
            this.name = name;
            this.cpu = false;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IComponentRepository getRepository() {
            return repository;
        }

        boolean isCpu() {
            return cpu;
        }

        @Override
        public IProcessorDBInfo getProcessorDBInfo() {
            return cpu ? this : null;
        }

        @Override
        public IProcessorDBPeripheralInfo getInfoAboutVisiblePeripheral(String peripheralName) {
            return "CPU".equals(peripheralName) ? this : null; //$NON-NLS-1$
        }

        @Override
        public Collection<String> getFeatureSpecialRegisters() {
            return new ArrayList<String>(features.keySet());
        }

        @Override
        public Map<String, Integer> getIntFeatureSpecialRegisters() {
            Map<String, Integer> result = new HashMap<String, Integer>();
            for (Map.Entry<String, String> feature : features.entrySet()) {
                try {
                    result.put(feature.getKey(), Integer.valueOf(feature.getValue()));
                } catch (NumberFormatException e) {
                    // a feature without an integer value is listed by name only
                }
            }
            return result;
        }
    }
}

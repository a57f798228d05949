// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: a component instance
// of a project, kept in LorriDor.pe as <Bean name="..." component="..." repository="..." unsupported="false">
// with its inherited beans as child <Bean> elements.
package com.lorridor.core;

import com.lorridor.core.repositories.ComponentRepositoryCenter;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/** A component instance; its element in the project file is its state. */
public class Bean {
    final Element element;
    private final List<Bean> inheritedBeans = new ArrayList<Bean>();

    Bean(Element element) {
        this.element = element;
        for (Object child : element.getChildren("Bean")) { //$NON-NLS-1$
            inheritedBeans.add(new Bean((Element) child));
        }
    }

    public String getName() {
        return element.getAttributeValue("name"); //$NON-NLS-1$
    }

    public Collection<Bean> getInheritedBeans() {
        return inheritedBeans;
    }

    /** Null when the bean's repository is not installed. */
    public IComponentRepository getComponentRepository() {
        return PEApi.getPEApplicationNonNull().getComponentRepositoryCenter()
                .findRepositoryByName(element.getAttributeValue("repository")); //$NON-NLS-1$
    }

    /** The component in the bean's repository; without that, a reference that has only the name. */
    public IComponentReference getComponentReference() {
        String component = element.getAttributeValue("component"); //$NON-NLS-1$
        IComponentRepository repository = getComponentRepository();
        IComponentReference reference = repository == null ? null
                : ((ComponentRepositoryCenter.ComponentRepository) repository).findComponent(component);
        return reference != null ? reference : new ComponentRepositoryCenter.ComponentReference(component);
    }

    public boolean isUnsupported() {
        return "true".equals(element.getAttributeValue("unsupported")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Makes the bean use that repository's component. */
    void setComponentReference(IComponentReference reference) {
        element.setAttribute("component", reference.getName()); //$NON-NLS-1$
        element.setAttribute("repository", reference.getRepository().getName()); //$NON-NLS-1$
    }
}

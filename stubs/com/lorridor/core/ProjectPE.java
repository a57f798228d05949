// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: a loaded project.
// Its file LorriDor.pe: <LorriDor><PEproject><GeneratedCodeFrozen>false</GeneratedCodeFrozen>
// <Options>(the extenders' options)</Options><Beans>(CPU and Bean elements)</Beans></PEproject></LorriDor>
package com.lorridor.core;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.shared.Utils_Console;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** A PE project: its beans, its extenders and its project file. */
public class ProjectPE implements IPEProject {
    public static final String PROJECT_FILE = "LorriDor.pe"; //$NON-NLS-1$

    /** "false" while code generation is on; any other value freezes it. */
    public String GeneratedCodeFrozen = "false"; //$NON-NLS-1$

    private final IProject project;
    private Document document;
    private final ArrayList<Bean> beans = new ArrayList<Bean>();
    /** The extenders, by the class name of the factory that made them. */
    private final Map<String, IPExProjectExtender> extenders = new LinkedHashMap<String, IPExProjectExtender>();
    private final List<String> undoHistory = new ArrayList<String>();
    private boolean dirty;

    public ProjectPE(IProject project) {
        this.project = project;
    }

    /** Reads the project file, makes the extenders and hands them their options. */
    void load(List<IPExProjectExtenderFactory> factories) throws Exception {
        IFile file = project.getFile(PROJECT_FILE);
        try (InputStream in = file.getContents(true)) {
            document = new SAXBuilder().build(in);
        }
        Element peProject = peProjectElement();
        String frozen = peProject.getChildTextTrim("GeneratedCodeFrozen"); //$NON-NLS-1$
        GeneratedCodeFrozen = frozen == null ? "false" : frozen; //$NON-NLS-1$
        Element beansElement = peProject.getChild("Beans"); //$NON-NLS-1$
        if (beansElement != null) {
            for (Object child : beansElement.getChildren()) {
                Element element = (Element) child;
                beans.add("CPU".equals(element.getName()) ? new CPU(element) : new Bean(element)); //$NON-NLS-1$
            }
        }
        for (IPExProjectExtenderFactory factory : factories) {
            extenders.put(factory.getClass().getName(), factory.createProjectExtender(this));
        }
        Element options = peProject.getChild("Options"); //$NON-NLS-1$
        if (options != null) {
            for (Object child : new ArrayList<Object>(options.getChildren())) {
                for (IPExProjectExtender extender : extenders.values()) {
                    if (extender.loadProjectOption((Element) child, options)) {
                        break;
                    }
                }
            }
        }
        for (IPExProjectExtender extender : extenders.values()) {
            extender.allProjectOptionsLoadedFromDisk();
        }
        for (IPExProjectExtender extender : extenders.values()) {
            extender.projectLoadCompleted();
        }
    }

    private Element peProjectElement() {
        return child(document.getRootElement(), "PEproject"); //$NON-NLS-1$
    }

    private Element child(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            child = new Element(name);
            parent.addContent(child);
        }
        return child;
    }

    /** Writes the project file. */
    synchronized void save() {
        try {
            byte[] bytes = new XMLOutputter(Format.getPrettyFormat().setLineSeparator(System.lineSeparator())).outputString(document).getBytes("UTF-8"); //$NON-NLS-1$
            project.getFile(PROJECT_FILE).setContents(new ByteArrayInputStream(bytes), true, false, null);
        } catch (Exception e) {
            PECoreActivator.logError(e);
        }
    }

    @Override
    public IProject getEclipseProject() {
        return project;
    }

    @Override
    public boolean isCodeGenerationFrozen() {
        return !"false".equals(GeneratedCodeFrozen); //$NON-NLS-1$
    }

    @Override
    public CPU getActiveCpu() {
        for (CPU cpu : getCpus()) {
            if (cpu.isActive()) {
                return cpu;
            }
        }
        return null;
    }

    @Override
    public ArrayList<CPU> getCpus() {
        ArrayList<CPU> cpus = new ArrayList<CPU>();
        for (Bean bean : beans) {
            if (bean instanceof CPU) {
                cpus.add((CPU) bean);
            }
        }
        return cpus;
    }

    public ArrayList<Bean> getBeans() {
        return new ArrayList<Bean>(beans);
    }

    @Override
    public void checkProject() {
        for (IPExProjectExtender extender : extenders.values()) {
            Collection<String> problems = extender.getConfigurationProblems();
            if (problems != null) {
                for (String problem : problems) {
                    Utils_Console.logConsoleError(project.getName() + ": " + problem); //$NON-NLS-1$
                }
            }
        }
    }

    /** The extender made by the factory of that class name, or null. */
    public IPExProjectExtender getProjectExtender(String factoryClassName) {
        return extenders.get(factoryClassName);
    }

    /** Writes the extenders' options and GeneratedCodeFrozen into the project file. */
    public synchronized void updatePEOptions() {
        Element peProject = peProjectElement();
        child(peProject, "GeneratedCodeFrozen").setText(GeneratedCodeFrozen); //$NON-NLS-1$
        Element options = child(peProject, "Options"); //$NON-NLS-1$
        options.removeContent();
        for (IPExProjectExtender extender : extenders.values()) {
            extender.saveProjectOption(options);
        }
        save();
    }

    public void setDirty() {
        dirty = true;
    }

    /** Starts an undoable operation; the stand-in records its name. */
    public void doPEoperation(String name) {
        undoHistory.add(name);
    }

    /** Makes the bean use the referenced component and saves the project. */
    public void changeComponentRepository(Bean bean, IComponentReference reference, IProgressMonitor monitor) {
        synchronized (this) {
            bean.setComponentReference(reference);
        }
        save();
    }

    public ISchedulingRule getJobScheduleRule() {
        return project;
    }
}

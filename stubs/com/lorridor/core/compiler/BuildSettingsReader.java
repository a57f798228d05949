// Stand-in for the code-generation core's reader of Eclipse CDT build settings
// (com.lorridor.core.compiler), which cannot be had, nor can CDT: it reads and writes the project's
// .cproject file in CDT's layout. The active configuration is the first cconfiguration; its build
// macros are <stringMacro name= value=/> elements; toolChain, tool and option elements are matched by
// their superClass, since CDT ids carry numeric suffixes. A build macro is written to disk at once; a list
// option when saveBuildInfo is called, as in CDT.
package com.lorridor.core.compiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** The build settings of one project, read when the reader is made. */
public class BuildSettingsReader {
    private static final String CPROJECT = ".cproject"; //$NON-NLS-1$
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$
    /** Deeper nesting of macros in macros counts as a loop. */
    private static final int MAX_NESTING = 16;

    private final IProject project;
    private File file;
    private Document document;
    private Element configuration;

    public BuildSettingsReader(IProject project) {
        this.project = project;
        IPath location = project == null ? null : project.getLocation();
        if (location == null) {
            return;
        }
        file = location.append(CPROJECT).toFile();
        if (!file.isFile()) {
            return;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            document = builder.build(file);
            configuration = first(document.getRootElement(), "cconfiguration"); //$NON-NLS-1$
        } catch (Exception e) {
            System.err.println(file + " is not readable: " + e); //$NON-NLS-1$
        }
    }

    private static Element first(Element parent, String name) {
        Iterator<?> it = parent.getDescendants(new ElementFilter(name));
        return it.hasNext() ? (Element) it.next() : null;
    }

    private static String cdtId(Element element) {
        String superClass = element.getAttributeValue("superClass"); //$NON-NLS-1$
        return superClass != null ? superClass : element.getAttributeValue("id"); //$NON-NLS-1$
    }

    private Element macros(boolean create) {
        if (configuration == null) {
            return null;
        }
        for (Object child : configuration.getChildren("storageModule")) { //$NON-NLS-1$
            Element module = (Element) child;
            if ("org.eclipse.cdt.core.settings".equals(module.getAttributeValue("moduleId"))) { //$NON-NLS-1$ //$NON-NLS-2$
                Element macros = module.getChild("macros"); //$NON-NLS-1$
                if (macros == null && create) {
                    macros = new Element("macros"); //$NON-NLS-1$
                    module.addContent(0, macros);
                }
                return macros;
            }
        }
        return null;
    }

    private Element macro(String name, boolean create) {
        Element macros = macros(create);
        if (macros == null) {
            return null;
        }
        for (Object child : macros.getChildren("stringMacro")) { //$NON-NLS-1$
            if (name.equals(((Element) child).getAttributeValue("name"))) { //$NON-NLS-1$
                return (Element) child;
            }
        }
        if (!create) {
            return null;
        }
        Element macro = new Element("stringMacro").setAttribute("name", name).setAttribute("type", "VALUE_TEXT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        macros.addContent(macro);
        return macro;
    }

    /** The raw value of the build macro, or null when it is not defined. */
    public String getCdtStringVariable(String name) {
        Element macro = macro(name, false);
        return macro == null ? null : macro.getAttributeValue("value"); //$NON-NLS-1$
    }

    public void setCdtStringVariable(String name, String value, boolean readOnly) {
        Element macro = macro(name, true);
        if (macro != null) {
            macro.setAttribute("value", value); //$NON-NLS-1$
            saveBuildInfo(true);
        }
    }

    /**
     * The value of a macro name or of a ${...} expression, with every ${...} expanded from the
     * project's macros, ${PROJECT_LOC}, ${ProjDirPath}, ${ProjName} and the environment; null when
     * anything is undefined.
     */
    public String resolveStringVariable(String nameOrExpression) {
        return expand(nameOrExpression.startsWith("${") ? nameOrExpression : "${" + nameOrExpression + "}", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private String expand(String text, int depth) {
        if (depth > MAX_NESTING) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = lookUp(matcher.group(1), depth);
            if (value == null) {
                return null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String lookUp(String name, int depth) {
        String macro = getCdtStringVariable(name);
        if (macro != null) {
            return expand(macro, depth + 1);
        }
        if (("PROJECT_LOC".equals(name) || "ProjDirPath".equals(name)) && project.getLocation() != null) { //$NON-NLS-1$ //$NON-NLS-2$
            return project.getLocation().toString();
        }
        if ("ProjName".equals(name)) { //$NON-NLS-1$
            return project.getName();
        }
        return System.getenv(name);
    }

    private Element toolChain() {
        return configuration == null ? null : first(configuration, "toolChain"); //$NON-NLS-1$
    }

    private Element option(String optionId) {
        Element toolChain = toolChain();
        if (toolChain != null) {
            for (Object tool : toolChain.getChildren("tool")) { //$NON-NLS-1$
                for (Object option : ((Element) tool).getChildren("option")) { //$NON-NLS-1$
                    if (optionId.equals(cdtId((Element) option))) {
                        return (Element) option;
                    }
                }
            }
        }
        return null;
    }

    /** The values of a list option, or null when no tool has that option. */
    public String[] readStringListOption(String optionId) {
        Element option = option(optionId);
        if (option == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (Object value : option.getChildren("listOptionValue")) { //$NON-NLS-1$
            values.add(((Element) value).getAttributeValue("value")); //$NON-NLS-1$
        }
        return values.toArray(new String[values.size()]);
    }

    /** Replaces the values of a list option (saveBuildInfo writes them); false when no tool has that option. */
    public boolean writeStringListOption(String optionId, String[] values) {
        Element option = option(optionId);
        if (option == null) {
            return false;
        }
        option.removeChildren("listOptionValue"); //$NON-NLS-1$
        for (String value : values) {
            option.addContent(new Element("listOptionValue").setAttribute("builtIn", "false").setAttribute("value", value)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return true;
    }

    /** Removes and adds include paths; true when the list changed. */
    public boolean modifyIncludePath(String optionId, String[] remove, String[] add, boolean readOnly) {
        String[] old = readStringListOption(optionId);
        if (old == null) {
            return false;
        }
        List<String> paths = new ArrayList<String>(Arrays.asList(old));
        if (remove != null) {
            paths.removeAll(Arrays.asList(remove));
        }
        if (add != null) {
            for (String path : add) {
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return !paths.equals(Arrays.asList(old)) && writeStringListOption(optionId, paths.toArray(new String[paths.size()]));
    }

    /** Writes the settings to .cproject. */
    public void saveBuildInfo(boolean force) {
        if (document == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getRawFormat().setLineSeparator(System.lineSeparator())).output(document, out);
        } catch (Exception e) {
            System.err.println(file + " is not writable: " + e); //$NON-NLS-1$
            return;
        }
        try {
            project.getFile(CPROJECT).refreshLocal(IResource.DEPTH_ZERO, null);
        } catch (Exception e) {
            // the workspace learns of the change at its next refresh
        }
    }

    /** The ids (superClass) of the tools of the active tool chain. */
    public String[] getAllToolsIds() {
        List<String> ids = new ArrayList<String>();
        Element toolChain = toolChain();
        if (toolChain != null) {
            for (Object tool : toolChain.getChildren("tool")) { //$NON-NLS-1$
                ids.add(cdtId((Element) tool));
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** The id (superClass) of the active tool chain, or null. */
    public String getToolChainId() {
        Element toolChain = toolChain();
        return toolChain == null ? null : cdtId(toolChain);
    }
}

// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: the processor bean,
// kept in LorriDor.pe as <CPU name component repository type variant active updated unsupported> with
// <ScriptVariable name="..." value="..."/> children.
package com.lorridor.core;

import org.jdom.Element;

/** The processor of a project. */
public class CPU extends Bean {
    CPU(Element element) {
        super(element);
    }

    /** False only when the project file says updated="false". */
    public boolean isUpdated() {
        return !"false".equals(element.getAttributeValue("updated")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    boolean isActive() {
        return "true".equals(element.getAttributeValue("active")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The value of the script variable, or null. */
    public String getScriptVariable(String name) {
        for (Object child : element.getChildren("ScriptVariable")) { //$NON-NLS-1$
            Element variable = (Element) child;
            if (name.equals(variable.getAttributeValue("name"))) { //$NON-NLS-1$
                return variable.getAttributeValue("value"); //$NON-NLS-1$
            }
        }
        return null;
    }

    /** The package name of the processor. */
    public String getCpuVariant() {
        return element.getAttributeValue("variant"); //$NON-NLS-1$
    }

    public String getType() {
        return element.getAttributeValue("type"); //$NON-NLS-1$
    }
}

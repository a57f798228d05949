// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: XML helpers.
package com.lorridor.core;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** Writes and reads simple option elements: {@code <name>value</name>} and lists of {@code <Item>}. */
public final class UtilsXML {
    private static final String ITEM = "Item"; //$NON-NLS-1$

    private UtilsXML() {
    }

    public static void writeElement(Element parent, String name, String value) {
        parent.addContent(new Element(name).setText(value));
    }

    public static void writeList(Element parent, String name, List<String> values) {
        Element list = new Element(name);
        for (String value : values) {
            list.addContent(new Element(ITEM).setText(value));
        }
        parent.addContent(list);
    }

    /** Reads back what writeList wrote; null when the parent has no such element. */
    public static List<String> loadList(Element parent, String name) {
        Element list = parent.getChild(name);
        if (list == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (Object item : list.getChildren(ITEM)) {
            values.add(((Element) item).getText());
        }
        return values;
    }
}

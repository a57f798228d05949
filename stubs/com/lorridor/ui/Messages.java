// Stand-in for the larger product's UI strings (com.lorridor.ui), which cannot be had.
package com.lorridor.ui;

import org.eclipse.osgi.util.NLS;

/** UI strings of the product, from messages.properties in this package. */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.lorridor.ui.messages"; //$NON-NLS-1$

    public static String PEProjectOptions_ProjectNotLoaded;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}

// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: its entry point.
package com.lorridor.core;

/** Hands out the running PE application. */
public final class PEApi {
    private static final PEApplication APPLICATION = new PEApplication();

    private PEApi() {
    }

    public static PEApplication getPEApplicationNonNull() {
        return APPLICATION;
    }
}

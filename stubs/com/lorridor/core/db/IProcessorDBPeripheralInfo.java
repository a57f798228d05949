// Stand-in for the code-generation core "PE" (com.lorridor.core.db), which cannot be had: peripheral data.
package com.lorridor.core.db;

import java.util.Collection;
import java.util.Map;

/** The features of one peripheral. */
public interface IProcessorDBPeripheralInfo {
    /** Names of all features. */
    Collection<String> getFeatureSpecialRegisters();

    /** The features with an integer value, by name. */
    Map<String, Integer> getIntFeatureSpecialRegisters();
}

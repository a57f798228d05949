// Stand-in for the code-generation core "PE" (com.lorridor.core.db), which cannot be had: processor data.
package com.lorridor.core.db;

/** What the processor database knows about one CPU component. */
public interface IProcessorDBInfo {
    IProcessorDBPeripheralInfo getInfoAboutVisiblePeripheral(String peripheralName);
}

/*
 * Holds a terminal map together with an availability count.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.util.Map;

public class RTUTerminals {
    public Map<String, RtuTerminalInfo> terminals = null;
    public int availableCount = 0;
}

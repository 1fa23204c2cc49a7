// Stand-in for the workflow engine's client library (com.workpoint.common.script.SymbolTable): the
// symbols a script runs with (such as ProcInstID, ActInstID, WorkItemIteration) and the results it
// hands back (Result1, Result2, ...).
package com.workpoint.common.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolTable
{
    private final Map<String, SymbolData> m_symbols = new LinkedHashMap<String, SymbolData>();

    public SymbolData getSymbol(String name)
    {
        return m_symbols.get(name);
    }

    /** Adds an empty symbol, replacing one of the same name. */
    public SymbolData add(String name)
    {
        SymbolData symbol = new SymbolData(name);
        m_symbols.put(name, symbol);
        return symbol;
    }

    public SymbolData add(String name, Object value)
    {
        SymbolData symbol = add(name);
        symbol.addObject(value);
        return symbol;
    }
}

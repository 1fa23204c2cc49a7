package com.talbevel.imsconfig.parser;

/**
 * Creates the parsers of the configuration files. Subclasses add the entity resolver of the
 * application they run in.
 */
public class InputFileParserFactory
{
    private ClassLoader m_classLoader = InputFileParserFactory.class.getClassLoader();

    /**
     * Class loader for the files whose system id is not a URL.
     */
    public void setClassLoader(ClassLoader loader)
    {
        m_classLoader = loader;
    }

    /**
     * @param bXML  true for XML input files, the only kind this version reads
     */
    public InputFileParser createInputFileParser(boolean bXML)
    {
        if (!bXML)
            throw new IllegalArgumentException("Only XML input files can be parsed");
        return new InputFileParser(m_classLoader);
    }
}

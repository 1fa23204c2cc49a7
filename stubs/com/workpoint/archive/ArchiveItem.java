// Stand-in for the workflow engine's client library (com.workpoint.archive.ArchiveItem): one entry of
// an import archive.
package com.workpoint.archive;

public class ArchiveItem
{
    private final String m_name;
    private final byte[] m_content;

    public ArchiveItem(String name, byte[] content)
    {
        m_name = name;
        m_content = content;
    }

    public String getName()
    {
        return m_name;
    }

    public byte[] getContent()
    {
        return m_content;
    }
}

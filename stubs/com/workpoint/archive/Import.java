// Stand-in for the workflow engine's client library (com.workpoint.archive.Import): imports process
// definitions from a zip archive into the database the context has open. Each entry of this
// stand-in's archives is one definition in java.util.Properties form (UTF-8):
//   reference=ORD                          the process reference (required)
//   name=..., description=...
//   data.VAR=value                         a data field of the process, copied into its jobs
//                                          (declared with no value: it holds none, null, until set)
//   activity.N.name=..., activity.N.description=...   activities, run in the order of N
//   activity.N.data.VAR=value              a data field of activity N
//   activity.N.participants=res1,res2      resources that get activity N's work items
//   activity.N.participants.script=C.m     a script that adds resources (its Result1 values)
//   activity.N.script=C.m                  a script run when activity N starts (an automatic step)
//   activity.N.after=M, activity.N.rule=C.m   N starts only when the rule answers TRUE (Result1)
//                                          for the transition from activity M; else it is passed by
// A script is the public method m of class C, called on a new C with the engine's objects it takes
// (ClientContext, SymbolTable, ActivityInstData, JobTranData, JobData), as the engine's scripts are.
// An entry that is not such a definition counts as a verification error and is not imported.
package com.workpoint.archive;

import com.workpoint.client.ClientContext;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.client.WorkPointServer;
import com.workpoint.common.data.ActivityData;
import com.workpoint.common.data.ProcessNodeData;
import com.workpoint.common.data.table.ActivityUserDataTable;
import com.workpoint.common.data.table.ProcessUserDataTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Import
{
    private final ClientContext m_context;
    private final List<ArchiveItem> m_archive = new ArrayList<ArchiveItem>();
    private final List<ArchiveItem> m_items = new ArrayList<ArchiveItem>();
    private int m_verificationError = 0;

    public Import(ClientContext context, String zipPath) throws IOException
    {
        m_context = context;
        ZipFile zip = new ZipFile(zipPath);
        try
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory())
                    m_archive.add(new ArchiveItem(entry.getName(), zip.getInputStream(entry).readAllBytes()));
            }
        }
        finally
        {
            zip.close();
        }
    }

    public List<ArchiveItem> getArchiveList()
    {
        return Collections.unmodifiableList(m_archive);
    }

    public void addImportItem(ArchiveItem item)
    {
        m_items.add(item);
    }

    /** Imports the added items; a definition replaces the one with the same reference. */
    public void performImport(short option, Date date) throws IOException
    {
        if (m_context.getDatabase() == null)
            throw new IOException("The client context is not open");
        for (ArchiveItem item : m_items)
        {
            try
            {
                ProcessDefinition process = read(item, m_context.getDatabase());
                if (process == null)
                    m_verificationError++;
                else
                    WorkPointServer.putProcess(process);
            }
            catch (RuntimeException e)
            {
                m_verificationError++;
            }
        }
    }

    public int getVerificationError()
    {
        return m_verificationError;
    }

    private static ProcessDefinition read(ArchiveItem item, String db) throws IOException
    {
        Properties definition = new Properties();
        definition.load(new InputStreamReader(new ByteArrayInputStream(item.getContent()), StandardCharsets.UTF_8));
        String reference = definition.getProperty("reference");
        if (reference == null)
            return null;
        ProcessDefinition process = new ProcessDefinition(WorkPointServer.newID(db), reference, definition.getProperty("name", reference), definition.getProperty("description"));
        TreeMap<Integer, ActivityData> activities = new TreeMap<Integer, ActivityData>();
        for (String key : new TreeSet<String>(definition.stringPropertyNames()))
        {
            String value = definition.getProperty(key);
            if (key.startsWith("data."))
                process.getUserDataList().add(new ProcessUserDataTable(key.substring(5), value.isEmpty() ? null : value));
            else if (key.startsWith("activity."))
            {
                String rest = key.substring(9);
                Integer n = Integer.valueOf(rest.substring(0, rest.indexOf('.')));
                String field = rest.substring(rest.indexOf('.') + 1);
                ActivityData activity = activities.get(n);
                if (activity == null)
                {
                    activity = new ActivityData(WorkPointServer.newID(db), definition.getProperty("activity." + n + ".name"), definition.getProperty("activity." + n + ".description"));
                    activities.put(n, activity);
                }
                if (field.startsWith("data."))
                    activity.getUserDataList().add(new ActivityUserDataTable(field.substring(5), value));
                else if (field.equals("participants"))
                {
                    for (String resource : value.split(","))
                        if (resource.trim().length() > 0)
                            activity.getParticipants().add(resource.trim());
                }
                else if (!field.equals("name") && !field.equals("description"))
                    activity.setSetting(field, value);
            }
        }
        for (ActivityData activity : activities.values())
        {
            // the activity a transition comes from, by its id
            if (activity.getSetting("after") != null)
                activity.setSetting("after", String.valueOf(activities.get(Integer.valueOf(activity.getSetting("after"))).getActivityID().getID()));
            process.getNodeList().add(new ProcessNodeData(activity));
        }
        return process;
    }
}

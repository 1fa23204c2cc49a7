package com.talbevel.imsconfig.model.directory;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A directory file: &lt;ImsDirectory name="" description="" version="" ...&gt; with child
 * elements for its settings (for example &lt;Connection .../&gt;). Applying it creates the
 * directory, or replaces an existing one when overwrite or the OOTB directory update is set.
 */
public class DirectoryObjectModel extends ObjectModel
{
    public static final String ELEMENT = "ImsDirectory";
    public static final String NAME = "name";

    public DirectoryObjectModel(Attributes attributes)
    {
        super(ELEMENT, attributes);
    }

    /**
     * The model of an existing directory, for a backup.
     */
    public static DirectoryObjectModel loadDirectory(ImsDirectory dir) throws Exception
    {
        DirectoryObjectModel model = new DirectoryObjectModel(new AttributesImpl());
        model.setAttribute(NAME, dir.getFriendlyName());
        if (dir.getVersion() != null)
            model.setAttribute("version", dir.getVersion().toString());
        model.setAttribute("organizations", String.valueOf(dir.doesSupportOrganizations()));
        model.setAttribute("groups", String.valueOf(dir.doesSupportGroups()));
        if (dir.getGroupType() != null)
            model.setAttribute("grouptype", String.valueOf(dir.getGroupType()));
        if (dir.getAdminGroupType() != null)
            model.setAttribute("admingrouptype", String.valueOf(dir.getAdminGroupType()));
        return model;
    }

    public void apply(ImsApi api, ImsConfig config, ObjectModelManager mgr) throws Exception
    {
        String name = getAttribute(NAME);
        ImsDirectory existing = config.getWorkingObject() instanceof ImsDirectory
            ? (ImsDirectory) config.getWorkingObject() : null;
        for (ImsDirectory dir : api.getImsDirectories())
        {
            if (dir.getFriendlyName().equals(name))
                existing = dir;
        }
        if (existing != null && !config.isOverwrite() && !mgr.isOOTBDirUpdate())
            throw new Exception("Directory " + name + " already exists");
        api.createImsDirectory(name, toProperties());
    }
}

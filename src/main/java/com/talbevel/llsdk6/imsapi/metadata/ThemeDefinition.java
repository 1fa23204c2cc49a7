package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import java.net.URI;

/**
 * Look of the user console of an environment.
 */
public interface ThemeDefinition extends ManagedObject {

    public void setTitle(String title);

    public URI getIcon();

    public void setIcon(URI icon);

    public URI getIconLink();

    public void setIconLink(URI iconLink);
}

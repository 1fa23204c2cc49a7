/*
 * Supplies a history tab for a user profile. It declares three string attributes, looks up the
 * runtime status detail records tied to the task session's status-detail event, and keeps only
 * those whose source is USER. getRawData runs that lookup first, so the description, source and
 * origination time properties hold the last USER record's values, and then defers to the inherited
 * raw data. getSchema must run before getAdapter, because it is the only place that stores the
 * metadata context the adapter is built from.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.objectadapter.ManagedObjectAdapter;
import com.talbevel.ims.objectadapter.ObjectAdapterMetaData;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HistoryProfileTabHandler extends ObjectProfileTabHandler {

	private static final long serialVersionUID = -1574262459526795037L;

	private transient TabHandlerMetaDataContext thmdc = null;
	private transient ObjectAdapterMetaData tewsMetadata = null;
	private transient ObjectAdapter tewsAdapter = null;	
	private transient SchemaModKey.Factory factory = null;

	private Localizer localizer = null;
	private String description;

 	@Override
 	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
		// Kept for getAdapter, which reads the IMS environment from it; until this runs, thmdc is
		// null.
		thmdc = mdcontext;

	   	// These attribute names match the three properties below, which getRuntimeStatusDetails
	   	// fills from each kept status detail map.
	   	return new SchemaElement[] {
	    		new SchemaAttribute("sourceIdentifier", "xs:string"),
	    		new SchemaAttribute("description", "xs:string"),
	    		new SchemaAttribute("originationTime", "xs:string")
			};
	}

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String sourceIdentifier;

    public String getSourceIdentifier() {
		return sourceIdentifier;
	}

	public void setSourceIdentifier(String sourceIdentifier) {
		this.sourceIdentifier = sourceIdentifier;
	}

	private String originationTime;

    public String getOriginationTime() {
		return originationTime;
	}

	public void setOriginationTime(String originationTime) {
		this.originationTime = originationTime;
	}

    public ObjectAdapter getAdapter() {
    	// Built on first use and then reused; being transient, it is rebuilt after
    	// deserialization.
    	if (tewsAdapter == null) {
    		tewsAdapter = new ManagedObjectAdapter(
    			Localizer.getInstance(),
    			ObjectType.USER,
    			thmdc.getImsEnvironment().getUniqueName()
			);
    	}
		return tewsAdapter;
	}

    /**
     * Any failure, including one while looking up the persistence provider, is logged at debug
     * level and yields an empty Vector instead of an exception.
     */
    private Collection getRuntimeStatusDetails(String sessionId) {
    	try  {    		
			String envId = _taskSession.getIMSEnvironment();
			PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envId);    
			return pp.getRuntimeStatusDetails(sessionId);
		}
		catch (Exception e) {
			TheContainer.logDebugMessage(e.getMessage());
		}
		return new Vector();
    }

	private transient IMSEvent rsdSubjectEvent = null;
	/**
	 * Set once the event lookup returns null, so later calls skip the service; being transient, it
	 * resets to false after deserialization.
	 */
	private transient boolean disabled = false;

	private IMSEvent getRSDSubjectEvent(TaskSession taskSession) {
		if (disabled) return null;
		if (rsdSubjectEvent == null)
			rsdSubjectEvent = RuntimeStatusDetailService.getRSDSubjectEvent(taskSession, true);
		if (rsdSubjectEvent == null) {
			disabled = true;
			return null;
		}
		return rsdSubjectEvent;
    }

	/**
	 * Returns null when there is no status detail event, and the filtered collection otherwise.
	 */
	private Collection getRuntimeStatusDetails() {
		if (this.getRSDSubjectEvent(_taskSession) == null) return null;
		Collection results = getRuntimeStatusDetails(rsdSubjectEvent.getEventId());

		if(results != null){
			Iterator entries = results.iterator();
		    while(entries.hasNext()){
		    	Map entry = (Map)entries.next();
		    	String source = (String)entry.get("sourceIdentifier");
		    	// Entries are removed from the returned collection itself. For [USER a, SYSTEM b,
		    	// USER c] the result holds a and c, and the properties end with c's values because
		    	// each kept entry overwrites them.
		    	if(!("USER".equals(source))){
		    		entries.remove();
		    		continue;
		    	}
		    	this.setSourceIdentifier(getSource(entry));
		    	this.setDescription((String)entry.get("description"));
		    	this.setOriginationTime((String)entry.get("originationTime"));
		    }
		    return results;
		}
		return new Vector();

	}

	/**
	 * Builds the localized source text from the entry's admindn value. If the directory lookup
	 * fails, the formatter gets a null user provider. If formatting fails, adminDisplayName stays
	 * empty and is substituted as is.
	 */
	private String getSource(Map entry) {
		ImsDirectory imsDir = null;
		Localizer localizer = Localizer.getInstance();
		try {
			String envOID = _taskSession.getIMSEnvironment();
			imsDir = InternalServiceAccessor.getImsEnvironment(envOID).getImsDirectory();
		} catch (Exception ex) {
			TheContainer.logDebugMessage(ex.getMessage());
		}
		UserProvider userProvider = imsDir == null ? null : imsDir.getUserProvider();
		String adminDisplayName = "";
		try {
			adminDisplayName = UtilMethods.formatUser((String)entry.get("admindn"), userProvider);
		} catch (Exception e) {
			TheContainer.logDebugMessage(e.getMessage());
		}
		return localizer.getFormattedString("page.config.profile.history.source.noStakeholder", new String[] {adminDisplayName} );

	}

	@Override
	public HashMap getRawData() throws Exception
	{
    	// Called only for its side effect of setting the three properties; the returned collection
    	// is discarded.
    	this.getRuntimeStatusDetails();
    	return super.getRawData();
	}

}

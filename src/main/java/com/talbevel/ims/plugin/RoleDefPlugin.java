/*
 * Describes one role definition plugin: its location, id, tag, category, versions and native file.
 * It also offers static helpers over every instance the plugin manager has registered under this
 * class's key. Those helpers list the ids, select plugins by id, map them to file names, group
 * them by a chosen field, or find an id by endpoint name. Ordering within groups comes from
 * compareTo.
 */
package com.talbevel.ims.plugin;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RoleDefPlugin implements ImsPlugin, Comparable<RoleDefPlugin> {
	public static final String KEY = "RoleDefPlugin";
	private String tag,name,version,roledefFormatVersion,matchProductVersion,
	category,filename,description,id;
	private URL url;
	/**
	 * Product version used by getRoleDefFullVersion when no match product version was given.
	 */
	public static final String DEFAULT_MATCH_PRODUCT_VERSION="12.5";

	public RoleDefPlugin(Class roleDefPlugin,URL url,String id,String tag,String displayName
			,String category,String version,String roledefFormatVersion,String matchProductVersion
			,String filename,String description) {
		this.url=url;
		this.id=id;
		this.tag=tag;
		name=displayName;
		this.version=version;
		this.roledefFormatVersion=roledefFormatVersion;
		this.matchProductVersion=matchProductVersion;
		this.category=category;	
		this.filename = filename;
		this.description=description;
	}
	
	/**
	 * Leaves the format version and match product version null, so the full version falls back to
	 * the default product version.
	 */
	public RoleDefPlugin(URL url,String id,String tag,String displayName
			,String category,String version
			,String filename,String description) {	
		this(RoleDefPlugin.class,url,id,tag,displayName,category,version,null,null,filename,description);
	}
	public RoleDefPlugin(URL url,String id,String tag,String displayName
			,String category,String version,String roledefFormatVersion,String matchProductVersion
			,String filename,String description) {
		this(RoleDefPlugin.class,url,id,tag,displayName,category,version,roledefFormatVersion,matchProductVersion,filename,description);
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getCategory() {
		return category;
	}
	
	/**
	 * the native file associated with this plugin
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * The version number associated with this RoleDefinition 
	 */
	public String getRoleDefVersion() {
		return version;
	}

	/**
	 * The version number associated with this RoleDefinition, prefixed with
	 * the matching product version.
	 * 
	 *  Example: r12.5 v1.2
	 */
	public String getRoleDefFullVersion() {
		// For example, with no match product version and version "1.2", this returns "r12.5 v1.2".
		return String.format("r%s v%s", matchProductVersion == null ? DEFAULT_MATCH_PRODUCT_VERSION: matchProductVersion, version);
	}
	
	/**
	 * The version # associated with the format of this <code>RoleDefinition</code>
	 */
	public String getRoleDefFormatVersion() {
		return roledefFormatVersion;
	}
	
	/**
	 * The product version that is compatible with this <code>RoleDefinition</code>
	 */
	public String getMatchProductVersion() {
		return matchProductVersion;
	}
	
	/**
	 * the comments to describe the purpose or history of this plugin
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * the display name of this plugin
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * fixed plugin version
	 */
	public com.talbevel.llsdk6.imsapi.utility.VersionInfo getVersion() {
		// Every instance returns the same version, whatever the role definition's own version
		// string is.
		return new VersionInfo(1,0,0,0,0);
	}
	
	/**
	 * a unique identifier of this role definition
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * the location of this plugin
	 */
	public URL getURL() {
		return url;
	}

	public  List getPluginTypeKeys() {
		Vector v = new Vector();
		v.add(KEY);
		return v;
	}

	/**
	 * Set only by start(); init and cleanup change nothing.
	 */
	protected boolean started = false;

	public void init() {
	}

	public void cleanup() {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}
	
	/**
	 * Ids come back in the order getPlugins returns them.
	 */
	public static String[] getPluginIds() {
		List<RoleDefPlugin> plugins=getPlugins();
		String[] ids=new String[plugins.size()];
		int i=0;
		for (RoleDefPlugin plugin:plugins) {
			ids[i++]=plugin.getId();
		}
		return ids;
	}

	public static List<RoleDefPlugin> getPlugins() {
		// The cast is unchecked, so an entry registered under this key that is not a RoleDefPlugin
		// would fail only when an element is read as one.
		return (List<RoleDefPlugin>)ImsApiFactory.getPluginManager().getPlugins(RoleDefPlugin.KEY);
	}
	
	/**
	 * The result follows the order of the requested ids and keeps only the first plugin matching
	 * each one. Unknown ids are skipped, a repeated id adds its plugin again, and a null array
	 * gives an empty list.
	 */
	public static List<RoleDefPlugin> getPluginsById(String[] roledefIds) {
		List<RoleDefPlugin> selectedPlugins=new ArrayList<RoleDefPlugin>();
		if (roledefIds!=null) {
			List<RoleDefPlugin> plugins = getPlugins();
			for(String roledefId:roledefIds){
				for (RoleDefPlugin plugin:plugins) {
					if(plugin.getId().equals(roledefId)) {
						selectedPlugins.add(plugin);
						break;					
					}
				}
			}
		}
		return selectedPlugins;
	}
	
	public static List<String> getPluginRoleDefFileNamesById(String[] roledefIds) {
		List<RoleDefPlugin> pluginsById = getPluginsById(roledefIds);
		return getPluginRoleDefFileNames(pluginsById);
	}
	
	/**
	 * Keeps the order of the input list, and adds a null entry for a plugin without a file name.
	 */
	public static List<String> getPluginRoleDefFileNames(List<RoleDefPlugin> plugins) {
		List<String> filenames = new ArrayList<String>(plugins.size());
		for(RoleDefPlugin plugin:plugins){
			filenames.add(plugin.getFilename());
		}
		return filenames;
	}
	
	public enum ROLEDEFBY{ID,CATEGORY,TAG,FILENAME,URL};
	
	/**
	 * Groups plugins under the chosen field. The map is a HashMap, so key order is unspecified,
	 * and a null grouping field fails on the switch. The URL grouping needs a non-null URL.
	 */
	public static Map<String,List<RoleDefPlugin>> getPluginsBy(List<RoleDefPlugin> roleDefPlugins,ROLEDEFBY by,boolean sorted) {

		Map<String,List<RoleDefPlugin>> roledefPluginsBy = new HashMap<String,List<RoleDefPlugin>>();
		for(RoleDefPlugin roledefPlugin:roleDefPlugins){
			String key;
			switch (by) {
			case ID:
				key=roledefPlugin.getId();
				break;
			case CATEGORY:
				key=roledefPlugin.getCategory();
				break;
			case TAG:
				key=roledefPlugin.getTag();
				break;
			case FILENAME:
				key=roledefPlugin.getFilename();
				break;
			case URL:
				key=roledefPlugin.getURL().toString();
				break;
			default:
				key="";
			}
			// The first plugin with a key creates its list; putting the list back again for later
			// plugins replaces it with the same list.
			List<RoleDefPlugin> roledefList = roledefPluginsBy.get(key);
			if(roledefList==null){
				roledefList=new ArrayList<RoleDefPlugin>();				
			}
			roledefList.add(roledefPlugin);
			roledefPluginsBy.put(key,roledefList);
		}

		// When requested, each group is sorted in place using compareTo.
		if(sorted){
			for(Map.Entry<String,List<RoleDefPlugin>> entry:roledefPluginsBy.entrySet()){
				List<RoleDefPlugin> roledefList = entry.getValue();
				Collections.sort(roledefList);
 			}
		}
		return roledefPluginsBy;
	}

	/**
	 * Returns a one-element array holding the first registered id that contains endpointName as a
	 * substring, or a null element if none does. For example, with ids "a-x" and "b-xy" and name
	 * "x", the result is "a-x".
	 */
	public static String[] getRoleDefIdByEPName(String endpointName) {
		String[] roledefArray=new String[1];	    
		String[] roleDefIds = RoleDefPlugin.getPluginIds();
		for (String roledefId:roleDefIds) {
			if (roledefId.contains(endpointName)) {
				roledefArray[0]=roledefId;
				break;
			}
		}
		return roledefArray;
	}

	public int compareTo(RoleDefPlugin o) {
		// Equal ids count as equal before any other field is compared.
		if (this.equals(o)) return 0;
		if (this.id.equals(o.getId())) return 0;
		// Otherwise the category, name, filename and version strings are concatenated and compared
		// lexicographically. A null field adds the text "null" to the concatenation.
		StringBuilder compare1 = new StringBuilder();
		compare1.append(category).append(name).append(filename).append(version);
		StringBuilder compare2 = new StringBuilder();
		compare2.append(o.getCategory()).append(o.getName()).append(o.getFilename()).append(o.getRoleDefVersion());
		return compare1.toString().compareTo(compare2.toString());
	}
	
	/**
	 * Produces "category: tag [version] (filename)".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		 sb
		 .append(category).append(": ")
		 .append(tag)
		 .append(" [").append(version).append("] ")
		 .append("(")
		 .append(filename).append(")")
		 ;
		 return sb.toString();
	}

}

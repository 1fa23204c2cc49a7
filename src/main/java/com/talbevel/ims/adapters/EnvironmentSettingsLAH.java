/*
 * Maps logical attributes, whose names are wrapped in "|" and start with a known prefix, onto the
 * environment's user-defined property table and its theme definition. initialize and toLogical
 * both run initLAs. It uses getProperty to strip the prefix and the closing bar, giving the
 * property key, and then copies the stored values out. updateEnvironmentSettings goes the other
 * way for changed logical attributes and for the logo and title attributes, saves only the
 * definitions it touched, and then invalidates the environment cache. validate checks changed link
 * attributes with an http/https URL validator and collects localized errors on one shared
 * IMSException.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.EnvironmentUserDefinedPropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ThemeDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeType;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.validator.UrlValidator;

public class EnvironmentSettingsLAH extends LogicalAttributeAdapter {
    public static String ENVIRONMENT_PROPERTY_PREFIX = "envproperty_";
    public static String ENVIRONMENT_PROPERTY_LINK_PREFIX = "envpropertylink_";
    public static String THEME_DEFINITION_LINK_PREFIX = "themedeflink_";
    public static String THEME_DEFINITION_PROPERTY_PREFIX = "themedef_";
    public static final String FOOTER_LINK_PREFIX = "FooterLink";
    /**
     * Full bar-wrapped name of the redirect domain property, handled specially in both directions:
     * it is stored as a comma list and shown as a multi-value string.
     */
    private static final String URL_REDIRECT_DOMAINS_PROPERTY = "|envproperty_URLRedirectDomains|";
    public static String CHANGESERVICEGLOBALCONF_PROPERTY_PREFIX = "changeservglobalconfproperty_";
    /**
     * Full bar-wrapped name of the transaction protection setting; updateEnvironmentSettings
     * refuses to switch it on while the workflow definition is disabled.
     */
    public static String CHANGESERVICEGLOBALCONF_PROPERTY_TP = "|" + CHANGESERVICEGLOBALCONF_PROPERTY_PREFIX + "TransactionProtection|";
    public static final String GLOBALPROXY_PROPERTY_PREFIX = "globalproxyproperty_";
    public static String PROPERTY_TITLE = "title";
    public static String PROPERTY_LOGO = "logo";
    public static String PROPERTY_LOGOLINK = "logoLink";
    public static String PROPERTY_ICON = "icon";
    private static String NAME = "Name";

    /**
     * Prefixes, each with its leading bar, whose attributes are kept in the environment's
     * user-defined property table.
     */
    private static List<String> ENVIRONMENT_PROPERTY_PREFIXES =
        Arrays.asList("|" + ENVIRONMENT_PROPERTY_PREFIX,
                      "|" + ENVIRONMENT_PROPERTY_LINK_PREFIX,
                      "|" + GLOBALPROXY_PROPERTY_PREFIX,
                      "|" + CHANGESERVICEGLOBALCONF_PROPERTY_PREFIX);
    /**
     * Prefixes whose attributes belong to the theme definition rather than the user property
     * table.
     */
    private static List<String> THEME_DEFINITION_PROPERTY_PREFIXES =
        Arrays.asList("|" + THEME_DEFINITION_LINK_PREFIX, "|" + THEME_DEFINITION_PROPERTY_PREFIX);
    /**
     * Link prefixes whose changed, non-blank values validate checks as URLs.
     */
    private static List<String> PROPERTY_LINK_PREFIXES =
        Arrays.asList("|" + ENVIRONMENT_PROPERTY_LINK_PREFIX, "|" + THEME_DEFINITION_LINK_PREFIX);
    /**
     * Every prefix getProperty can strip; a name matching none of them makes getProperty return
     * null.
     */
    private static List<String> PROPERTY_PREFIXES =
        Arrays.asList("|" + ENVIRONMENT_PROPERTY_PREFIX,
                      "|" + ENVIRONMENT_PROPERTY_LINK_PREFIX,
                      "|" + THEME_DEFINITION_LINK_PREFIX,
                      "|" + THEME_DEFINITION_PROPERTY_PREFIX,
                      "|" + GLOBALPROXY_PROPERTY_PREFIX,
                      "|" + CHANGESERVICEGLOBALCONF_PROPERTY_PREFIX);
 

    /**
     * True when name begins with any prefix in the list, false for an empty list; name must be
     * non-null.
     */
    private static boolean isStartsWith(String name, List<String> prefixList) {
        for (String prefix : prefixList) {
            if (name.startsWith(prefix))
                return true;
        }
        return false;
    }

    @Override
    public void initialize(LogicalAttributeContext apiContext) throws Exception {
        initLAs(apiContext);
    }

    @Override
    public void toLogical(LogicalAttributeContext attrContext) throws Exception {
        initLAs(attrContext);
    }

    /**
     * Fills every logical attribute the context asks for from the current environment settings,
     * not from the subject's own values.
     */
    private void initLAs(LogicalAttributeContext attrContext) throws Exception {
        Enumeration<String> laNames = attrContext.getLogicalAttributeNames();
        Map<String, String> envProperties =
            attrContext.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
        while (laNames.hasMoreElements()) {
            String curLa = laNames.nextElement();
            // For example "|envproperty_Foo|" gives "Foo".
            String envProp = getProperty(curLa);
            String envVal = envProperties.get(envProp);
            // Values that UtilMethods.empty reports as empty become "", so the split and setters
            // below never get null.
            if (UtilMethods.empty(envVal))
                envVal = "";
            if (URL_REDIRECT_DOMAINS_PROPERTY.equals(curLa)) {
                // "a.com,b.com" yields two domains; an empty value yields one empty-string
                // element, because "".split(",") returns [""].
                String[] domains = envVal.split(",");
                Vector<String> domainList = new Vector<String>();
                domainList.addAll(Arrays.asList(domains));
                attrContext.setLogicalAttributeValue(curLa, MultiValueCodec.encodeMultiValueString(domainList));
            } else if (isStartsWith(curLa, ENVIRONMENT_PROPERTY_PREFIXES)) {
                attrContext.setLogicalAttributeValue(curLa, envVal);
            } else if (isStartsWith(curLa, THEME_DEFINITION_PROPERTY_PREFIXES)) {
                URI uri = null;
                if (envProp.equals(PROPERTY_LOGOLINK)) {
                    uri = attrContext.getEnvironmentSettingsProvider().getThemeDefinition().getIconLink();
                } else if (envProp.equals(PROPERTY_ICON)) {
                    uri = attrContext.getEnvironmentSettingsProvider().getThemeDefinition().getIcon();
                }
                if (uri != null) {
                    attrContext.setLogicalAttributeValue(curLa, uri.toString());
                }
            }
        }
    }

    /**
     * Removes the first matching prefix and the last character, taken as the closing bar:
     * "|themedef_logoLink|" gives "logoLink". Returns null when no prefix matches.
     */
    public static String getProperty(String laAttr) {
        String property = null;
        for (String prefix : PROPERTY_PREFIXES) {
            if (laAttr.startsWith(prefix)) {
                property = laAttr.substring(prefix.length(), laAttr.length() - 1);
                break;
            }
        }
        return property;
    }

    /**
     * Writes the changed logical attributes of mo back into env's settings. Only attributes typed
     * LOGICAL, reported changed and carrying a known prefix are considered, apart from the logo
     * and title handling below.
     */
    public static void updateEnvironmentSettings(ManagedObject mo,
                                                 ImsEnvironment env) throws Exception {
        boolean updateEnvUserDefProps = false;
        boolean updateEnvThemeDefProps = false;
        EnvironmentUserDefinedPropertiesDefinition envUserPropDef =
            env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition();
        ThemeDefinition themeDefinition = env.getEnvironmentSettingsProvider().getThemeDefinition();
        // This table is edited in place and handed back through setUserProperties before saving.
        Hashtable envUserDefProps = envUserPropDef.getUserProperties();
        Vector<String> attrs = mo.enumerateAttributes();
        for (String attr : attrs) {
            if (AttributeType.getAttributeType(attr) == AttributeType.LOGICAL) {
                if (mo.hasAttributeChanged(attr)) {
                    String property = getProperty(attr);
                    if (property != null) {
                        if (isStartsWith(attr, ENVIRONMENT_PROPERTY_PREFIXES)) {
                            String value = mo.getAttribute(attr);

                            // A null or blank value removes the property instead of storing an
                            // empty string.
                            if (value != null && !"".equals(value.trim())) {
                                if (URL_REDIRECT_DOMAINS_PROPERTY.equals(attr)) {
                                    // Reverse of initLAs: domains a.com and b.com are joined into
                                    // "a.com,b.com".
                                    Vector<String> domains = MultiValueCodec.decodeMultiValueString(value);
                                    boolean first = true;
                                    StringBuilder str = new StringBuilder();
                                    for (String domain : domains) {
                                        if (first) {
                                            first = false;
                                        } else {
                                            str.append(",");
                                        }
                                        str.append(domain);
                                    }
                                    envUserDefProps.put(property, str.toString());
                                } else {
                                    // Turning transaction protection on needs an enabled workflow
                                    // definition. Otherwise IMSException 4139 ends the call before
                                    // any modifyObject runs.
                                    if (CHANGESERVICEGLOBALCONF_PROPERTY_TP.equals(attr) &&
                                        Boolean.parseBoolean(value) &&
                                        !env.getEnvironmentSettingsProvider().getWorkflowDefinition().isEnabled()) {
                                        throw new IMSException("4139", null);
                                    }

                                    envUserDefProps.put(property, value);
                                }
                            } else {
                                envUserDefProps.remove(property);
                            }
                            // Set for removals too, so the edited table is still saved.
                            updateEnvUserDefProps = true;
                        } else if (isStartsWith(attr, THEME_DEFINITION_PROPERTY_PREFIXES)) {
                            // Only logoLink is written back among the theme attributes. An empty
                            // value keeps the current link, and a malformed one makes new URI
                            // throw URISyntaxException.
                            if (property.equals(PROPERTY_LOGOLINK)) {
                                String value = mo.getAttribute(attr);
                                if (value != null && value.length() > 0) {
                                    themeDefinition.setIconLink(new URI(value));
                                    updateEnvThemeDefProps = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A non-empty logo points the theme icon at the relative binaryattribute URL for this
        // object; an empty one resets it to "image/logo.gif".
        if (mo.hasAttributeChanged(PROPERTY_LOGO)) {
            String themeIcon = null;
            String logo = mo.getAttribute(PROPERTY_LOGO);
            if (logo != null && logo.length() > 0) {
                StringBuilder logouri = new StringBuilder();
                logouri.append("../binaryattribute?");
                logouri.append("objectType=");
                // Encoding stops spaces or "&" in names from breaking the query, e.g. "My Env"
                // becomes "My+Env".
                logouri.append(encode(mo.getObjectType().getFriendlyName()));
                logouri.append("&uniqueName=");
                logouri.append(encode(mo.getUniqueName()));
                logouri.append("&attribute=logo&contentType=image");
                themeIcon = logouri.toString();
            } else {
                themeIcon = "image/logo.gif";
            }
            themeDefinition.setIcon(new URI(themeIcon));
            updateEnvThemeDefProps = true;
        }
        if (mo.hasAttributeChanged(PROPERTY_TITLE)) {
            String themeTitle = mo.getAttribute(PROPERTY_TITLE);
            // The title is copied as read, including null.
            themeDefinition.setTitle(themeTitle);
            updateEnvThemeDefProps = true;
        }
        // Each definition is saved only when something in it changed.
        if (updateEnvUserDefProps) {
            envUserPropDef.setUserProperties(envUserDefProps);
            envUserPropDef.modifyObject();
        }
        if (updateEnvThemeDefProps) {
            themeDefinition.modifyObject();
        }
        // Runs on every call, even when nothing was saved; an SmApiException is rethrown
        // unchanged.
        try {
            DirAndEnvCache.invalidateEnvironment(env.getUniqueName());
        } catch (SmApiException smex) {
            throw smex;
        }
    }

    /**
     * UTF-8 form encoding, so a space becomes "+". It returns null only if
     * UnsupportedEncodingException is caught, and Java always supports UTF-8.
     */
    public static String encode(String value) {
        String encodedValue = null;
        try {
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // JDK is broken
        }
        return encodedValue;
    }

    /**
     * On an invalid link, the error names the footer by its companion attribute, e.g.
     * "FooterLink1" looks up "|envproperty_FooterLink1Name|". It falls back to linkAttrName when
     * the subject lacks that attribute. The message is added to the shared imsex, which is
     * registered on the context again.
     */
    public void validateFooterLink(String linkAttrName, String link, 
                                   UrlValidator urlValidator, LogicalAttributeContext apiContext, 
                                   IMSException imsex) throws Exception{
        if (!urlValidator.isValid(link)) {
            String footerNameAttr = "|" + ENVIRONMENT_PROPERTY_PREFIX + linkAttrName + NAME + "|";
            String footerName = linkAttrName;
            
                if (apiContext.getSubject().containsAttribute(footerNameAttr))
                    footerName = apiContext.getSubject().getAttribute(footerNameAttr);
            Object[] params = new Object[] { footerName };
            String validationError = Localizer.getInstance().getFormattedString("page.settings.footer.error", params);
            imsex.addUserMessage(validationError);
            apiContext.addMessageObject(imsex, "", ProcessStep.LOGICALATTRIBUTE, ErrorLevel.ERROR);
        }
    }
    
    /**
     * Accepts only http and https URLs; one IMSException collects every error from this pass.
     */
    @Override
    public void validate(LogicalAttributeContext apiContext) throws Exception {
        String[] schemes = { "http", "https" };
        UrlValidator urlValidator = new UrlValidator(schemes);
        IMSException imsex = new IMSException();
        Vector<String> attrs = apiContext.getSubject().enumerateAttributes();

        for (String attr : attrs) {
            if (AttributeType.getAttributeType(attr) == AttributeType.LOGICAL) {
                // Only changed attributes under a link prefix are checked.
                if (apiContext.getSubject().hasAttributeChanged(attr) && isStartsWith(attr, PROPERTY_LINK_PREFIXES)) {
                    String property = getProperty(attr);
                    String value = apiContext.getSubject().getAttribute(attr);
                    // A blank value removes the property, so it is not checked as a URL.
                    if (value == null || "".equals(value.trim()))
                        continue;
                    // Footer links, apart from names ending in "Name", get the footer's display
                    // name in the error; anything else goes to the generic check, which reports
                    // the bare property name.
                    if (property.startsWith(FOOTER_LINK_PREFIX) && !property.endsWith(NAME)) {
                        validateFooterLink(property, value, urlValidator, apiContext, imsex);
                    }
                    else if (!urlValidator.isValid(value)) {
                             Object[] params = new Object[] { property };
                            String validationError = Localizer.getInstance().getFormattedString("page.settings.footer.error", params);
                            imsex.addUserMessage(validationError);
                            apiContext.addMessageObject(imsex, "", ProcessStep.LOGICALATTRIBUTE, ErrorLevel.ERROR);
                    }
                }
            }
        }
    }
}

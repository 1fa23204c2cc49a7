package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Base of the policies of an object (a role, a policy set, ...). A policy is stored in its
 * owner, as one value of the owner's multi-valued policy attribute (getOwnerAttribute) holding
 * the policy's XML: &lt;Tag id=".." flag=".."&gt;rules&lt;/Tag&gt;. Its rules are kept in their
 * marshalled form.
 */
public abstract class PolicyImpl extends ManagedObjectImpl implements Policy {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_MEMBER_RULE = "memberrule";

    protected String _parentName;

    protected PolicyImpl(ManagedObject owner, Map props) {
        super(owner == null ? ObjectType.NONE : owner.getObjectType(), null, null, props, null);
        _parent = owner;
        if (owner != null) {
            _parentName = owner.getUniqueName();
            try {
                setContext(owner.getImsEnvironment(), owner.getImsDirectory());
            } catch (SmApiException e) {
                logger.debug("No environment for the policy owner", e);
            }
        }
    }

    /** The element name of the policy's XML. */
    protected abstract String getTag();

    /** The owner's attribute that holds the policies of this kind. */
    public abstract String getOwnerAttribute();

    /** The owner's unique name, set once the owner is stored. */
    public void setParent(String parentUniqueName) {
        _parentName = parentUniqueName;
    }

    public String getParent() {
        return _parentName;
    }

    public ManagedObject getOwner() {
        return _parent;
    }

    public TriggerRule getTriggerRule() {
        return getMemberRule();
    }

    public MemberRule getMemberRule() {
        try {
            return ParsedRuleCache.getMemberRule(getAttribute(ATTR_MEMBER_RULE));
        } catch (SmApiException e) {
            logger.error("Invalid member rule of policy " + getUniqueName(), e);
            return null;
        }
    }

    public String getMemberRuleXML() throws SmApiException {
        return getAttribute(ATTR_MEMBER_RULE);
    }

    /** The policy as its owner stores it. */
    public String marshall() throws SmApiException {
        StringBuilder sb = new StringBuilder("<").append(getTag()).append(" id=\"").append(xml(getUniqueName())).append('"');
        for (Object name : enumerateAttributes()) {
            String value = getAttribute((String) name);
            if (value != null && !isRule((String) name) && !"id".equals(name))
                sb.append(' ').append(name).append("=\"").append(xml(value)).append('"');
        }
        sb.append('>');
        for (Object name : enumerateAttributes()) {
            String value = getAttribute((String) name);
            if (value != null && value.length() > 0 && isRule((String) name))
                sb.append("<Rule name=\"").append(name).append("\">").append(value).append("</Rule>");
        }
        return sb.append("</").append(getTag()).append('>').toString();
    }

    /** The attributes of a policy read from its stored XML (the id under "id"). */
    public static Hashtable unmarshall(String xml) throws SmApiException {
        Element e = ParsedRuleCache.getElement(xml);
        Hashtable props = new Hashtable();
        for (int i = 0; i < e.getAttributes().getLength(); i++)
            props.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Rule".equals(n.getNodeName())) {
                Element rule = firstElement((Element) n);
                if (rule != null)
                    props.put(((Element) n).getAttribute("name"), toXml(rule));
            }
        }
        return props;
    }

    /** A policy of the same kind and owner read from the stored XML. */
    protected abstract PolicyImpl fromXml(String xml) throws SmApiException;

    public Object duplicate() throws SmApiException {
        return fromXml(marshall());
    }

    public Object createCopyAsNew() throws SmApiException {
        PolicyImpl copy = fromXml(marshall());
        copy._setUniqueName(null);
        copy._setPersisted(false);
        return copy;
    }

    /** Marks an object built from its stored XML as persisted under its id. */
    protected void _loaded(String id) {
        _setUniqueName(id);
        _setPersisted(true);
    }

    protected boolean isRule(String attributeName) {
        return attributeName.endsWith("rule");
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        _setUniqueName(UUID.randomUUID().toString());
        store(true);
        return this;
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        store(true);
        return this;
    }

    protected void deletePersistedObject() throws SmApiException {
        store(false);
    }

    /** Replaces (or removes) this policy's value in its stored owner; an unstored owner keeps it itself. */
    private void store(boolean keep) throws SmApiException {
        ManagedObject owner = _parent;
        if (owner == null || _parentName == null || !owner.persisted())
            return;
        Vector values = owner.getAttributeMultiValue(getOwnerAttribute());
        Vector kept = new Vector();
        for (Object v : values) {
            if (!getUniqueName().equals(unmarshall((String) v).get("id")))
                kept.add(v);
        }
        if (keep)
            kept.add(marshall());
        owner.setAttributeMultiValue(getOwnerAttribute(), kept);
        owner.modifyObject();
    }

    private static Element firstElement(Element e) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static String toXml(Element e) throws SmApiException {
        try {
            javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            java.io.StringWriter w = new java.io.StringWriter();
            t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new SmApiException(ex.getMessage());
        }
    }

    protected static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

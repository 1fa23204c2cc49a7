/*
 * Turns the XML text of member rules, scope rules and change actions into API objects. getElement
 * parses each text once into a DOM element and keeps it in a bounded, access-ordered map keyed by
 * the exact text; callers always receive a deep copy. The three public builders check the root
 * element's name and then walk its child elements, dispatching on element names to build
 * constraints, organization lists, attribute filters or change actions. Unparsable text and
 * unknown element names both surface as BadExpressionException.
 */
package com.talbevel.llsdk6.imsimpl.securityengine;

import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.exception.BadExpressionException;
import com.talbevel.llsdk6.imsapi.policy.changeaction.AddGlobalGroup;
import com.talbevel.llsdk6.imsapi.policy.changeaction.AddLocalGroup;
import com.talbevel.llsdk6.imsapi.policy.changeaction.AddValue;
import com.talbevel.llsdk6.imsapi.policy.changeaction.Audit;
import com.talbevel.llsdk6.imsapi.policy.changeaction.MakeAccessRoleAdministrator;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveGlobalGroup;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveLocalGroup;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveProvisioningRoleAdministrator;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveProvisioningRoleMember;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveValue;
import com.talbevel.llsdk6.imsapi.policy.changeaction.SetValue;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AdminRoleIdentifier;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GlobalOrg;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.RoleMember;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses the XML form of member rules, scope rules and change actions (as their marshall()
 * writes them) and keeps the parsed elements, so a rule stored on a policy is parsed once.
 */
public class ParsedRuleCache {

    /**
     * Cap on cached documents; beyond it the least recently used entry is evicted.
     */
    private static final int MAX_ENTRIES = 1000;

    /**
     * The true flag selects access order, so each get() refreshes an entry and eviction drops the
     * least recently used rule. synchronizedMap guards the map itself, but not the elements stored
     * in it.
     */
    private static final Map<String, Element> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, Element>(64, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                // Checked after every put: adding the 1001st entry removes the eldest, which keeps
                // the size at 1000.
                protected boolean removeEldestEntry(Map.Entry<String, Element> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    /** A copy of the rule's root element, parsed once; null for null or blank text. */
    public static Element getElement(String xml) throws SmApiException {
        // Blank text counts as no rule, so callers get null, or an empty collection from
        // getChangeActions.
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        // The key is the untrimmed text, so two strings that differ only in surrounding whitespace
        // are parsed and cached separately.
        Element e = cache.get(xml);
        if (e == null) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // With entity references left unexpanded and any DOCTYPE rejected, the parse reads
                // only the rule text itself. If the parser in use does not support this feature,
                // setFeature throws and every rule is reported as invalid.
                f.setExpandEntityReferences(false);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                e = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            } catch (Exception ex) {
                // Any parse or configuration failure becomes a BadExpressionException carrying the
                // full text and the parser message. Nothing is cached in that case, so the next
                // call parses again.
                throw new BadExpressionException("Invalid rule: " + xml + ": " + ex.getMessage());
            }
            // Two threads that miss at the same time may both parse; the later put simply replaces
            // the earlier element.
            cache.put(xml, e);
        }
        // Callers get a deep clone they may change freely. Cloning under the element's lock
        // serializes concurrent clones of the same cached DOM, since DOM nodes are not
        // thread-safe.
        synchronized (e) {
            return (Element) e.cloneNode(true);
        }
    }

    public static MemberRule getMemberRule(String xml) throws SmApiException {
        Element e = getElement(xml);
        if (e == null) {
            return null;
        }
        // A root with any other name is rejected before its children are read.
        check(e, "MemberRule");
        ScopeMatchConstraint member = null;
        OrgMembershipConstraint orgs = null;
        // Any child other than OrgMembership is taken as the match constraint. When several appear
        // the last one wins, and a rule without one gets a null constraint; repeated OrgMembership
        // children likewise leave only the last.
        for (Element c : children(e)) {
            if ("OrgMembership".equals(c.getNodeName())) {
                orgs = new OrgMembershipConstraint();
                addOrgs(orgs, c);
            } else {
                member = toConstraint(c);
            }
        }
        return new MemberRule(member, orgs);
    }

    public static ScopeRule getScopeRule(String xml) throws SmApiException {
        Element e = getElement(xml);
        if (e == null) {
            return null;
        }
        check(e, "ScopeRule");
        // The object type comes from the root's objecttype attribute and is null when that
        // attribute is absent.
        ObjectType type = objectType(e);
        ScopeMatchConstraint match = null;
        OrgScopeConstraint orgs = null;
        for (Element c : children(e)) {
            if ("OrgScope".equals(c.getNodeName())) {
                orgs = new OrgScopeConstraint();
                addOrgs(orgs, c);
            } else {
                // As in getMemberRule, the last non-OrgScope child becomes the constraint, and an
                // unknown name throws.
                match = toConstraint(c);
            }
        }
        return new ScopeRule(match, orgs, type);
    }

    public static ChangeActionCollection getChangeActions(String xml) throws SmApiException {
        ChangeActionCollection actions = new ChangeActionCollection();
        Element e = getElement(xml);
        // Missing text yields an empty collection rather than null, so callers can iterate without
        // a check.
        if (e == null) {
            return actions;
        }
        check(e, "ChangeActions");
        for (Element c : children(e)) {
            String n = c.getNodeName();
            if ("AddGlobalGroup".equals(n)) {
                // Each action reads only the attribute its constructor needs, and a missing
                // attribute arrives as the empty string that DOM getAttribute returns.
                actions.addEntry(new AddGlobalGroup(c.getAttribute("location")));
            } else if ("AddLocalGroup".equals(n)) {
                actions.addEntry(new AddLocalGroup(c.getAttribute("location")));
            } else if ("RemoveGlobalGroup".equals(n)) {
                actions.addEntry(new RemoveGlobalGroup(c.getAttribute("location")));
            } else if ("RemoveLocalGroup".equals(n)) {
                actions.addEntry(new RemoveLocalGroup(c.getAttribute("location")));
            } else if ("Audit".equals(n)) {
                actions.addEntry(new Audit(c.getAttribute("message")));
            } else if ("MakeAccessRoleAdministrator".equals(n)) {
                actions.addEntry(new MakeAccessRoleAdministrator(c.getAttribute("role")));
            } else if ("RemoveProvisioningRoleAdministrator".equals(n)) {
                actions.addEntry(new RemoveProvisioningRoleAdministrator(c.getAttribute("role")));
            } else if ("RemoveProvisioningRoleMember".equals(n)) {
                actions.addEntry(new RemoveProvisioningRoleMember(c.getAttribute("role")));
            } else if ("AddValue".equals(n)) {
                // The action's values are the Value children, in document order.
                actions.addEntry(new AddValue(c.getAttribute("attribute"), values(c)));
            } else if ("RemoveValue".equals(n)) {
                actions.addEntry(new RemoveValue(c.getAttribute("attribute"), values(c)));
            } else if ("SetValue".equals(n)) {
                actions.addEntry(new SetValue(c.getAttribute("attribute"), values(c)));
            } else {
                // One unrecognised element aborts the whole collection, so no partial list is
                // returned.
                throw new BadExpressionException("Unknown change action " + n);
            }
        }
        return actions;
    }

    /** The element's child elements in order. */
    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        // Walks the siblings directly, so text, comments and whitespace between elements are
        // skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The object type named by the element's objecttype attribute, null when it has none. */
    static ObjectType objectType(Element e) {
        String t = e.getAttribute("objecttype");
        // The length test is needed because getAttribute returns an empty string, not null, for a
        // missing attribute.
        return t.length() == 0 ? null : ObjectType.fromString(t);
    }

    /** The attribute filter of an AttributeFilter element, of the class for its object type. */
    static GenericAttributeFilter toFilter(Element e) throws SmApiException {
        ObjectType type = objectType(e);
        Vector<AttributeExpression> exps = new Vector<AttributeExpression>();
        Vector<ConjunctionType> conjs = new Vector<ConjunctionType>();
        for (Element c : children(e)) {
            if ("Expression".equals(c.getNodeName())) {
                // fromString is tried first, and unmarshall only when that gives UNKNOWN, so
                // either spelling written into the attribute is accepted.
                OperatorType op = OperatorType.fromString(c.getAttribute("operator"));
                if (op == OperatorType.UNKNOWN) {
                    op = OperatorType.unmarshall(c.getAttribute("operator"));
                }
                exps.add(new AttributeExpression(c.getAttribute("attribute"), op, c.getAttribute("value")));
            } else if ("Conjunction".equals(c.getNodeName())) {
                // Conjunctions go to a separate list in document order, and their text is trimmed
                // so that pretty-printed XML still parses.
                conjs.add(ConjunctionType.fromString(c.getTextContent().trim()));
            }
        }
        // The object type picks the filter class; any other type, including a missing one (null),
        // gets a GenericAttributeFilter.
        if (type == ObjectType.USER) {
            return new UserFilter(exps, conjs);
        } else if (type == ObjectType.GROUP) {
            return new GroupFilter(exps, conjs);
        } else if (type == ObjectType.ORG) {
            // parseBoolean is true only for "true" in any letter case, so an absent or misspelled
            // attribute means false.
            return new OrgFilter(exps, conjs, Boolean.parseBoolean(e.getAttribute("includesuborgs")));
        }
        return new GenericAttributeFilter(type, exps, conjs);
    }

    /** The organizations of an OrgScope or OrgMembership element. */
    static void addOrgs(OrgScopeConstraint constraint, Element e) {
        for (Element c : children(e)) {
            if ("Org".equals(c.getNodeName())) {
                try {
                    // andlower and includesearchroot follow the same parseBoolean rule, where only
                    // "true", ignoring case, counts.
                    GlobalOrg org = new GlobalOrg(c.getAttribute("uniquename"), Boolean.parseBoolean(c.getAttribute("andlower")));
                    org.setIncludeSearchRoot(Boolean.parseBoolean(c.getAttribute("includesearchroot")));
                    constraint.addIdentifier(org);
                } catch (NoSuchObjectException ex) {
                    // an Org element always names its organization
                }
            }
        }
    }

    /** The names of the admin roles of a RoleMember element. */
    static List<String> roleNames(Element e) {
        List<String> names = new ArrayList<String>();
        for (Element c : children(e)) {
            if ("AdminRole".equals(c.getNodeName())) {
                // Names are taken exactly as written, and children other than AdminRole are
                // ignored.
                names.add(c.getAttribute("name"));
            }
        }
        return names;
    }

    private static ScopeMatchConstraint toConstraint(Element c) throws SmApiException {
        String n = c.getNodeName();
        if ("MatchAll".equals(n)) {
            // The shared MATCH_ALL instance is returned rather than a new object.
            return MatchAll.MATCH_ALL;
        } else if ("AttributeFilter".equals(n)) {
            return toFilter(c);
        } else if ("RoleMember".equals(n)) {
            RoleMember rm = new RoleMember();
            for (String name : roleNames(c)) {
                rm.addIdentifier(new AdminRoleIdentifier(name));
            }
            return rm;
        }
        // Any other name, including a misspelled one, rejects the whole rule.
        throw new BadExpressionException("Unknown rule constraint " + n);
    }

    private static Vector values(Element e) {
        Vector v = new Vector();
        for (Element c : children(e)) {
            if ("Value".equals(c.getNodeName())) {
                // getTextContent keeps surrounding whitespace here, unlike Conjunction text, which
                // is trimmed.
                v.add(c.getTextContent());
            }
        }
        return v;
    }

    private static void check(Element e, String name) throws SmApiException {
        // The comparison uses the node name exactly, so a namespace prefix or a difference in
        // letter case fails the check.
        if (!name.equals(e.getNodeName())) {
            throw new BadExpressionException("Expected " + name + " but found " + e.getNodeName());
        }
    }
}

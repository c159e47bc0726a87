/*
 * Maps one LDAP group entry into an LdapGroup, taking its DN, name and timestamps from the entry,
 * with attribute names and the date format supplied by LdapSettingsManager. Member DNs are
 * gathered in a loop: findGroupMemberAttribute picks the plain or ranged member attribute,
 * populateGroupMembers copies its values into the group, and getNextGroupMembersBatch re-reads the
 * group under the next ranged attribute name until it returns null. Extra batches are fetched only
 * when range retrieval is enabled, each over its own read-only context taken from the
 * LdapTemplate.
 */
package com.norvator.idm.ldap.service;

import com.norvator.idm.ldap.LdapGroup;
import com.norvator.idm.ldap.util.LdapRangeUtils;

import java.text.MessageFormat;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupContextMapper extends AbstractContextMapper<LdapGroup> {

    private static final Logger logger = LoggerFactory.getLogger(LdapGroupContextMapper.class);

    @Autowired
    private LdapSettingsManager ldapSettingsManager;

    @Autowired(required = false)
    private LdapTemplate ldapTemplate;

    @Override
    protected LdapGroup doMapFromContext(DirContextOperations context) {
        LdapGroup ldapGroup = new LdapGroup();

        Attributes groupAttributes = context.getAttributes();
        // The trimmed DN is the key LdapRegistryServiceImpl uses when it matches member DNs
        // against loaded groups.
        ldapGroup.setDn(context.getDn().toString().trim());
        // Attributes missing from the entry come back as null from LdapHelper, so name and
        // timestamps may be null.
        ldapGroup.setName(LdapHelper.getStringAttribute(groupAttributes.get(ldapSettingsManager.getGroupIdAttributeName())));
        ldapGroup.setLastModifiedTimeStamp(LdapHelper.getDateAttribute(groupAttributes.get(ldapSettingsManager.getModifyTimeStampAttributeName()), ldapSettingsManager.getTimestampFormat()));
        ldapGroup.setCreateTimeStamp(LdapHelper.getDateAttribute(groupAttributes.get(ldapSettingsManager.getCreateTimestampAttributeName()), ldapSettingsManager.getTimestampFormat()));

        Attribute memberAttribute;
        // The first pass reads the attributes of the search result, and later passes read whatever
        // getNextGroupMembersBatch fetched. The loop ends on null, and members already added are
        // kept.
        do {
            memberAttribute = findGroupMemberAttribute(groupAttributes);

            populateGroupMembers(ldapGroup, memberAttribute);

            groupAttributes = getNextGroupMembersBatch(memberAttribute, context.getNameInNamespace(), ldapGroup.getName());
        } while (groupAttributes != null);

        return ldapGroup;
    }

    private void populateGroupMembers(LdapGroup ldapGroup, Attribute memberAttribute) {
        // A missing or empty member attribute adds nothing and logs nothing.
        if (memberAttribute != null && memberAttribute.size() > 0) {
            logger.info(MessageFormat.format("Found {0} members with attribute name {1} for group {2}.",
                    memberAttribute.size(), memberAttribute.getID(), ldapGroup.getName()));
            for (int i = 0; i < memberAttribute.size(); i++) {
                // A value that cannot be read is logged and skipped, and the remaining values are
                // still read. Empty strings are never added as members.
                try {
                    String member = (String) memberAttribute.get(i);
                    if (member != null && member.length() > 0) {
                        ldapGroup.addMemberDn(member);
                    }
                } catch (NamingException e) {
                    logger.warn("Exception while trying to get member of group " + ldapGroup.getName(), e);
                }
            }
        }
    }

    protected Attributes getNextGroupMembersBatch(Attribute currentMemberAttribute, String groupContextName, String groupName) {
        // Returning null ends the batch loop in doMapFromContext. This happens when range
        // retrieval is off or when the previous batch had no member attribute.
        if (!ldapSettingsManager.isRangeEnabled() || currentMemberAttribute == null) {
            return null;
        }

        // A null range end means there is no further batch, and the method returns null. For
        // example, if the range end is 1499, the next attribute name is built to start at 1500
        // with the configured range size.
        Integer rangeEnd = LdapRangeUtils.getAttributeNameRangeEnd(currentMemberAttribute.getID());
        logger.info(MessageFormat.format("Current end of range for attribute name {0} is {1}.",
                currentMemberAttribute.getID(), "" + rangeEnd));
        if (rangeEnd != null) {
            String nextBatchMembersAttributeName = LdapRangeUtils.getRangedAttributeName(
                    ldapSettingsManager.getGroupMemberAttributeName(), rangeEnd + 1, ldapSettingsManager.getRangeSize());

            logger.info(MessageFormat.format("Loading next batch of members for group {0} using attribute name {1}...",
                    groupName, nextBatchMembersAttributeName));

            DirContext ctx = null;
            try {
                // A new read-only context is opened for each batch. It is closed in the finally
                // block whether or not the read succeeded, and only the next ranged member
                // attribute is requested.
                ctx = ldapTemplate.getContextSource().getReadOnlyContext();
                return ctx.getAttributes(LdapUtils.newLdapName(groupContextName),
                        new String[]{ nextBatchMembersAttributeName }); // only get the members attribute
            } catch (NamingException e) {
                // On failure the method falls through to return null, so the group keeps the
                // members loaded in earlier batches.
                logger.warn("Exception while trying to get next range of members of the group " + groupName, e);
            } finally {
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (NamingException e) {
                        logger.warn("Exception while closing ldap context", e);
                    }
                }
            }
        }

        return null;
    }

    /**
     * A read error is logged and treated as no member attribute, which also stops any further
     * batches.
     */
    protected Attribute findGroupMemberAttribute(Attributes attributes) {
        try {
            return LdapRangeUtils.findRangedAttribute(attributes, ldapSettingsManager.getGroupMemberAttributeName());
        } catch (NamingException e) {
            logger.warn("Exception while trying to get members of the group", e);
            return null;
        }
    }
}

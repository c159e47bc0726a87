/*
 * Loads groups and users from LDAP through LdapTemplate, paging when the settings enable it, and
 * maps the entries with LdapGroupContextMapper and LdapUserContextMapper.
 * fetchUsersAndResolveGroupMembers then turns each group's member DNs into links in memory: to
 * other loaded groups, to loaded users, or, when additional-user sync is on, to entries looked up
 * one by one by DN. Differential queries are built by formatting a date into configured query
 * templates. Only groups that no other loaded group claims as a child are returned as roots.
 */
package com.norvator.idm.ldap.service;

import com.activiti.domain.sync.ExternalIdmQueryResult;
import com.norvator.idm.ldap.LdapGroup;
import com.norvator.idm.ldap.LdapGroupQueryResult;
import com.norvator.idm.ldap.LdapUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapOperationsCallback;
import org.springframework.ldap.core.support.SingleContextSource;
import org.springframework.stereotype.Service;

@Service
public class LdapRegistryServiceImpl implements LdapRegistryService {

    private static final Logger logger = LoggerFactory.getLogger(LdapRegistryServiceImpl.class);

    @Autowired(required = false)
    private LdapTemplate ldapTemplate;

    @Autowired(required = false)
    private LdapSettingsManager ldapSettingsManager;

    @Autowired(required = false)
    private LdapGroupContextMapper groupContextMapper;

    @Autowired(required = false)
    private LdapUserContextMapper userContextMapper;

    /**
     * Uses the paged search when paging is enabled, otherwise a single search. Both apply the same
     * base, query and controls.
     */
    public List<LdapGroup> getAllGroups() {
        if (ldapSettingsManager.isPagingEnabled()) {
            return getGroupsUsingPaging(ldapSettingsManager.getGroupSearchBase(), ldapSettingsManager.getGroupQuery(),
                    createGroupSearchControls(), groupContextMapper);
        } else {
            return ldapTemplate.search(ldapSettingsManager.getGroupSearchBase(), ldapSettingsManager.getGroupQuery(),
                    createGroupSearchControls(), groupContextMapper);
        }
    }

    /**
     * All groups are loaded first and then all users, so most member DNs match in memory. Only DNs
     * outside both lists need individual lookups.
     */
    public ExternalIdmQueryResult getAllUsersAndGroupsWithResolveMembers() {
        List<LdapGroup> groups = getAllGroups();
        return fetchUsersAndResolveGroupMembers(groups, true);
    }

    public List<LdapGroup> getGroupsModifiedSince(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("Date parameter for getGroupsModifiedSince should not be null");
        }

        // The date is formatted with the configured timestamp format and replaces {0} in the
        // differential query template. MessageFormat treats single quotes as quoting, so a literal
        // quote in the template must be doubled.
        String formattedDate = ldapSettingsManager.getTimestampFormat().format(date);
        String groupDifferentialQuery = MessageFormat.format(ldapSettingsManager.getGroupDifferentialQuery(), formattedDate);

        List<LdapGroup> result = null;
        if (ldapSettingsManager.isPagingEnabled()) {
            result = getGroupsUsingPaging(ldapSettingsManager.getGroupSearchBase(), groupDifferentialQuery,
                    createGroupSearchControls(), groupContextMapper);
        } else {
            result = ldapTemplate.search(ldapSettingsManager.getGroupSearchBase(), groupDifferentialQuery,
                    createGroupSearchControls(), groupContextMapper);
        }

        // With fetchAllUsers false the user map starts empty, so user members are attached only
        // through individual lookups when additional-user sync is on. The users are then discarded
        // and only the groups are returned.
        return fetchUsersAndResolveGroupMembers(result, false).getGroups();
    }

    /**
     * @param groups list of groups which have their member dn's set correctly
     * @param fetchAllUsers if true, all users will be fetched and mapped on the member dn's of the groups.
     */
    private LdapGroupQueryResult fetchUsersAndResolveGroupMembers(List<LdapGroup> groups, boolean fetchAllUsers) {
        // Create maps for resolving
        Map<String, LdapGroup> groupMap = toGroupMap(groups);

        // This map stays empty unless all users are fetched. Users found by lookup are added to it
        // later.
        Map<String, LdapUser> userMap = new HashMap<>();
        if (fetchAllUsers) {
            userMap = toUserMap(getAllUsers());
        }

        Set<Pair<String, LdapGroup>> unresolvedMembers = new HashSet<>();

        // Resolve the group members
        for (LdapGroup ldapGroup : groups) {
            // Member DNs are matched by exact string equality against the map keys, so any
            // difference in case or spacing sends the DN to the unresolved path.
            for (String memberDn : ldapGroup.getMemberDns()) {

                // Happy flow, the group and user have been loaded (or the user was already resolved from a previous group)
                if (groupMap.containsKey(memberDn)) {
                    LdapGroup childGroup = groupMap.get(memberDn);
                    childGroup.setParentGroup(ldapGroup);
                    ldapGroup.addChildGroup(childGroup);

                } else if (userMap.containsKey(memberDn)) {
                    LdapUser user = userMap.get(memberDn);
                    user.addGroup(ldapGroup);
                    ldapGroup.addUser(user);

                // Not resolved yet. First look up the member in ldap and see what type
                } else {
                    // When additional-user sync is off, member DNs that match neither map are
                    // dropped without any log.
                    if (ldapSettingsManager.isSyncAdditionalUsers()) {
                        unresolvedMembers.add(Pair.of(memberDn, ldapGroup));
                    }
                }

            }
        }

        // Now we need to find all users/groups which are not in a group hierarchy. We need to resolve these individually from Ldap
        for (Pair<String, LdapGroup> unresolvedMember : unresolvedMembers) {

            String unresolvedDn = unresolvedMember.getLeft();
            LdapGroup groupForUnresolvedMember = unresolvedMember.getRight();

            // Each unresolved pair gets its own lookup, and the entry's object classes decide
            // whether it is a group or a user. Any exception is logged and the loop moves on to
            // the next pair.
            try {
                Object lookupResult = ldapTemplate.lookup(unresolvedDn);

                if (lookupResult instanceof DirContextAdapter) {
                    DirContextAdapter dirContextAdapter = (DirContextAdapter) lookupResult;

                    // The configured group type and user type must match an object class value
                    // exactly, including case. An entry of neither type is ignored.
                    String[] objectClassValues = dirContextAdapter.getStringAttributes(ldapSettingsManager.getObjectClassAttribute());
                    if (objectClassValues.length > 0) {
                        if (contains(objectClassValues, ldapSettingsManager.getGroupType())) {
                            // The looked-up group is attached as a child but gets no parent and is
                            // not in the groups list, so it never counts as a root. Its own member
                            // DNs are not resolved here.
                            LdapGroup ldapGroup = ldapTemplate.lookup(unresolvedDn,
                                    ldapSettingsManager.getAllGroupAttributes(), groupContextMapper);
                            groupForUnresolvedMember.addChildGroup(ldapGroup);

                        } else if (contains(objectClassValues, ldapSettingsManager.getUserType())) {
                            // A user already looked up for another group is reused, so it keeps
                            // every group it is a member of.
                            LdapUser ldapUser = userMap.containsKey(unresolvedDn) ? userMap.get(unresolvedDn)
                                    : ldapTemplate.lookup(unresolvedDn,
                                    ldapSettingsManager.getAllUserAttributes(), userContextMapper);
                            ldapUser.addGroup(groupForUnresolvedMember);
                            groupForUnresolvedMember.addUser(ldapUser);

                            // Keep the looked-up user so it is part of the returned users
                            userMap.put(ldapUser.getDn(), ldapUser);
                        }
                    }

                } else {
                    logger.warn("Result from LDAP lookup for " + unresolvedDn + ", " +
                            "which is a member of " + groupForUnresolvedMember.getDn() + " is NOT an " +
                            "instance of " + lookupResult.getClass() + ". " +
                            "Ignoring this group member for now.");
                }

            } catch (Exception e) {
                // A missing entry gets an extra short warning before the general warning with the
                // stack trace.
                if (e instanceof NameNotFoundException) {
                    logger.warn("Could not find an object with dn '" + unresolvedDn + "'");
                }
                logger.warn("Error while looking up unresolved group member '" + unresolvedDn + "'", e);
            }
        }

        // Roots are the input groups whose parentGroup was never set, that is, groups not matched
        // as a member of another loaded group.
        List<LdapGroup> rootLevelGroups = new ArrayList<>();
        for (LdapGroup group : groups) {
            if (group.getParentGroup() == null) {
                rootLevelGroups.add(group);
            }
        }

        // Users are all fetched users plus any looked up, or only the looked-up ones when
        // fetchAllUsers is false.
        return new LdapGroupQueryResult(rootLevelGroups, new ArrayList<>(userMap.values()));
    }

    /**
     * If two groups share a DN, the later one replaces the earlier in the map.
     */
    private Map<String, LdapGroup> toGroupMap(List<LdapGroup> groups) {
        Map<String, LdapGroup> groupMap = new HashMap<>(groups.size());
        groups.forEach(group -> groupMap.put(group.getDn(), group));
        return groupMap;
    }

    private Map<String, LdapUser> toUserMap(List<LdapUser> users) {
        Map<String, LdapUser> userMap = new HashMap<>(users.size());
        users.forEach(user -> userMap.put(user.getDn(), user));
        return userMap;
    }

    /**
     * Exact, case-sensitive comparison against each array element.
     */
    private boolean contains(String[] array, String value) {
        for (String s : array) {
            if (value.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the whole subtree under the base and returns only the configured group attributes.
     * Any attribute not requested arrives absent, and the mapper stores null for it.
     */
    private SearchControls createGroupSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(ldapSettingsManager.getAllGroupAttributes());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return searchControls;
    }

    /**
     * Mirrors getAllGroups for users, with the user base, query and controls.
     */
    public List<LdapUser> getAllUsers() {
        if (ldapSettingsManager.isPagingEnabled()) {
            return getUsersUsingPaging(ldapSettingsManager.getUserSearchBase(), ldapSettingsManager.getUserQuery(),
                    createUserSearchControls(), userContextMapper);
        } else {
            return ldapTemplate.search(ldapSettingsManager.getUserSearchBase(), ldapSettingsManager.getUserQuery(),
                    createUserSearchControls(), userContextMapper);
        }
    }

    /**
     * Builds the query the same way as getGroupsModifiedSince, but returns the mapped users
     * without resolving any membership.
     */
    public List<LdapUser> getUsersModifiedSince(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("Date parameter for getUsersModifiedSince should not be null");
        }

        String formattedDate = ldapSettingsManager.getTimestampFormat().format(date);
        String userDifferentialQuery = MessageFormat.format(ldapSettingsManager.getUserDifferentialQuery(), formattedDate);

        if (ldapSettingsManager.isPagingEnabled()) {
            return getUsersUsingPaging(ldapSettingsManager.getUserSearchBase(), userDifferentialQuery,
                    createUserSearchControls(), userContextMapper);
        } else {
            return ldapTemplate.search(ldapSettingsManager.getUserSearchBase(), userDifferentialQuery,
                    createUserSearchControls(), userContextMapper);
        }
    }

    private List<LdapGroup> getGroupsUsingPaging(final String base, final String query, final SearchControls searchControls,
                                                 final ContextMapper<LdapGroup> contextMapper) {
        // One processor is shared by every page request because it carries the paged-results
        // cookie between searches. SingleContextSource keeps one connection, since the server
        // honours that cookie only on the connection that created it.
        final PagedResultsDirContextProcessor pagedResultsDirContextProcessor = new PagedResultsDirContextProcessor(ldapSettingsManager.getPageSize());
        return SingleContextSource.doWithSingleContext(ldapTemplate.getContextSource(),
                new LdapOperationsCallback<List<LdapGroup>>() {
                    public List<LdapGroup> doWithLdapOperations(LdapOperations operations) {
                        int nrOfPages = 0;
                        long start = System.currentTimeMillis();
                        List<LdapGroup> result = new ArrayList<>();
                        // At least one search always runs, and the loop stops when the processor
                        // reports no more pages. For example, 2,500 groups with a page size of
                        // 1,000 take 3 searches and log 3 pages.
                        do {
                            List<LdapGroup> oneResult = operations.search(base, query, searchControls, groupContextMapper, pagedResultsDirContextProcessor);
                            result.addAll(oneResult);
                            nrOfPages++;
                        } while (pagedResultsDirContextProcessor.hasMore());
                        logger.info("Fetched {} groups using {} pages. This took {} ms.", result.size(), nrOfPages, System.currentTimeMillis() - start);
                        return result;
                    }
                });
    }

    private List<LdapUser> getUsersUsingPaging(final String base, final String query, final SearchControls searchControls,
                                               final ContextMapper<LdapUser> contextMapper) {
        // Same paging scheme as getGroupsUsingPaging, here applied to users with the supplied
        // mapper.
        final PagedResultsDirContextProcessor pagedResultsDirContextProcessor = new PagedResultsDirContextProcessor(ldapSettingsManager.getPageSize());
        return SingleContextSource.doWithSingleContext(ldapTemplate.getContextSource(),
                new LdapOperationsCallback<List<LdapUser>>() {
                    public List<LdapUser> doWithLdapOperations(LdapOperations operations) {
                        int nrOfPages = 0;
                        long start = System.currentTimeMillis();
                        List<LdapUser> result = new ArrayList<>();
                        do {
                            List<LdapUser> oneResult = operations.search(base, query, searchControls, contextMapper, pagedResultsDirContextProcessor);
                            result.addAll(oneResult);
                            nrOfPages++;
                        } while (pagedResultsDirContextProcessor.hasMore());
                        logger.info("Fetched {} users using {} pages. This took {} ms.", result.size(), nrOfPages, System.currentTimeMillis() - start);
                        return result;
                    }
                });
    }

    private SearchControls createUserSearchControls() {
        SearchControls searchControls = new SearchControls();
        // Searches the whole subtree under the base and requests only the configured user
        // attributes.
        searchControls.setReturningAttributes(ldapSettingsManager.getAllUserAttributes());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return searchControls;
    }
}

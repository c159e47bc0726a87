/*
 * Runs each LdapRegistryService query against one in-memory directory loaded from the sample LDIF.
 * Each case starts its own Spring context from the sample properties, with chosen overrides.
 * Results are reduced to sorted strings, so the order in which the server returns entries never
 * matters: a group prints as name[user ids,child trees], and a whole result prints as its sorted
 * group trees followed by users[...]. One test modifies the shared server, but only description
 * values, so the memberships the other tests compare stay the same.
 */
package com.norvator.idm.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activiti.domain.sync.ExternalIdmGroup;
import com.activiti.domain.sync.ExternalIdmQueryResult;
import com.activiti.domain.sync.ExternalIdmUser;
import com.norvator.idm.ldap.service.LdapRegistryService;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.naming.directory.DirContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.pool.factory.PoolingContextSource;

import stubs.DirectoryServer;
import stubs.SyncHost;

/**
 * Each job through LdapConfiguration as the host joins it, against the directory server stand-in.
 */
class LdapRegistryServiceTest {

  /**
   * In the expected full result, backend appears only nested under engineering, not as a top-level
   * group. erin belongs to backend and staff even though getAllUsers does not return her, and
   * frank is listed although he is in no group.
   */
  private static final String FULL_SYNC = "engineering[alice,bob,backend[carol,erin]] staff[alice,bob,carol,dave,erin]"
      + " users[alice,bob,carol,dave,erin,frank]";

  private static InMemoryDirectoryServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = DirectoryServer.start(0, null, null);
  }

  @AfterAll
  static void stopServer() {
    // Passing true also closes client connections that are still open.
    server.shutDown(true);
  }

  /**
   * Settings are applied in order: the sample file, then the URL, then the overrides. An override
   * can therefore replace any of them, the URL included.
   */
  private static AnnotationConfigApplicationContext startAt(String url, String... keysAndValues) throws Exception {
    Properties settings = SyncHost.load("stubs/ldap/sample.properties");
    settings.setProperty("ldap.authentication.java.naming.provider.url", url);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return SyncHost.start(settings);
  }

  private static AnnotationConfigApplicationContext start(String... keysAndValues) throws Exception {
    return startAt("ldap://localhost:" + server.getListenPort(), keysAndValues);
  }

  private static String ids(List<? extends ExternalIdmUser> users) {
    return users.stream().map(ExternalIdmUser::getId).sorted().collect(Collectors.joining(","));
  }

  private static String tree(ExternalIdmGroup group) {
    String users = ids(group.getUsers());
    String children = group.getChildGroups().stream().map(LdapRegistryServiceTest::tree).sorted().collect(Collectors.joining(","));
    // The comma appears only when both the user part and the child part are non-empty. For
    // example, backend with users carol,erin and no children gives backend[carol,erin], and
    // engineering gives engineering[alice,bob,backend[carol,erin]].
    return group.getName() + "[" + users + (users.isEmpty() || children.isEmpty() ? "" : ",") + children + "]";
  }

  private static String summary(ExternalIdmQueryResult result) {
    return result.getGroups().stream().map(LdapRegistryServiceTest::tree).sorted().collect(Collectors.joining(" "))
        + " users[" + ids(result.getUsers()) + "]";
  }

  @Test
  void fullSyncResolvesNestedGroupsAndUsersOutsideTheSearchBase() throws Exception {
    try (AnnotationConfigApplicationContext context = start()) {
      // The cast exposes List<LdapUser>, whose getGroups the per-user check below needs.
      LdapGroupQueryResult result = (LdapGroupQueryResult) context.getBean(LdapRegistryService.class).getAllUsersAndGroupsWithResolveMembers();
      assertEquals(FULL_SYNC, summary(result));
      // Each returned user carries every group that lists it, erin from outside the search base too.
      assertEquals("alice:engineering,staff bob:engineering,staff carol:backend,staff dave:staff erin:backend,staff frank:",
          result.getUsers().stream().map(user -> user.getId() + ":" + user.getGroups().stream().map(LdapGroup::getName)
              .sorted().collect(Collectors.joining(","))).sorted().collect(Collectors.joining(" ")));
    }
    // With additional users switched off, erin drops out of backend, staff and the user list,
    // while the group nesting stays the same.
    try (AnnotationConfigApplicationContext context = start("ldap.synchronization.syncAdditionalUsers", "false")) {
      assertEquals("engineering[alice,bob,backend[carol]] staff[alice,bob,carol,dave] users[alice,bob,carol,dave,frank]",
          summary(context.getBean(LdapRegistryService.class).getAllUsersAndGroupsWithResolveMembers()));
    }
  }

  @Test
  void allGroupsAndUsersArePagedThrough() throws Exception {
    try (AnnotationConfigApplicationContext context = start("ldap.synchronization.paging.enabled", "true",
        "ldap.synchronization.paging.size", "2")) {
      LdapRegistryService registry = context.getBean(LdapRegistryService.class);
      List<LdapGroup> groups = registry.getAllGroups();
      // The counts are member DNs as stored, before anything is resolved. Engineering has 3:
      // alice, bob and the backend group's DN.
      assertEquals("backend:2 engineering:3 staff:5", groups.stream().map(group -> group.getName() + ":" + group.getMemberDns().size())
          .sorted().collect(Collectors.joining(" ")));
      List<LdapUser> users = registry.getAllUsers();
      // erin is missing because getAllUsers returns only what the user search finds, unlike the
      // full sync.
      assertEquals("alice,bob,carol,dave,frank", ids(users));
      LdapUser carol = users.stream().filter(user -> user.getId().equals("carol")).findFirst().get();
      assertEquals("Carol Cooper carol@example.com uid=carol,ou=users,dc=example,dc=com",
          carol.getFirstName() + " " + carol.getLastName() + " " + carol.getEmail() + " " + carol.getDn());
      // Only presence is checked, since the values depend on when the server loaded its entries.
      assertNotNull(carol.getCreateTimeStamp());
      assertNotNull(carol.getLastModifiedTimeStamp());
    }
  }

  @Test
  void onlyEntriesChangedSinceTheDateComeBack() throws Exception {
    try (AnnotationConfigApplicationContext context = start()) {
      LdapRegistryService registry = context.getBean(LdapRegistryService.class);
      // The pause leaves at least 5 ms between any earlier write and since, so entries changed
      // before this test fall before the cut-off.
      Thread.sleep(5);
      Date since = new Date();
      server.modify("uid=dave,ou=users,dc=example,dc=com", new Modification(ModificationType.REPLACE, "description", "moved"));
      server.modify("cn=backend,ou=groups,dc=example,dc=com", new Modification(ModificationType.REPLACE, "description", "renamed"));
      assertEquals("dave", ids(registry.getUsersModifiedSince(since)));
      List<LdapGroup> groups = registry.getGroupsModifiedSince(since);
      // backend comes back because its own entry changed, and its members are still resolved, erin
      // included.
      assertEquals("backend[carol,erin]", groups.stream().map(LdapRegistryServiceTest::tree).collect(Collectors.joining(" ")));
      // A null date is rejected with IllegalArgumentException rather than being treated as having
      // no lower bound.
      assertThrows(IllegalArgumentException.class, () -> registry.getUsersModifiedSince(null));
      assertThrows(IllegalArgumentException.class, () -> registry.getGroupsModifiedSince(null));
    }
  }

  @Test
  void rangedMembersAreReadBatchByBatch() throws Exception {
    // With a batch size of 2, staff's five members arrive as member;range=0-1, 2-3 and then 4-*.
    // The last request asks for 4-5, but 5 passes the last index 4, so the server answers with an
    // open end. The combined result must equal the unranged full sync.
    try (AnnotationConfigApplicationContext context = start("ldap.synchronization.groupMemberRangeEnabled", "true",
        "ldap.synchronization.groupMemberRangeSize", "2")) {
      assertEquals(FULL_SYNC, summary(context.getBean(LdapRegistryService.class).getAllUsersAndGroupsWithResolveMembers()));
    }
  }

  @Test
  void ldapsTrustsTheGivenTrustStore() throws Exception {
    InMemoryDirectoryServer ldapsServer = DirectoryServer.start(0, "stubs/ldap/server.p12", "changeit");
    String url = "ldaps://localhost:" + ldapsServer.getListenPort();
    try (AnnotationConfigApplicationContext context = startAt(url, "ldap.authentication.java.naming.security.protocol", "ssl")) {
      assertEquals("alice,bob,carol,dave,frank", ids(context.getBean(LdapRegistryService.class).getAllUsers()));
    } finally {
      // Shutting down in finally keeps a failed assertion from leaving the LDAPS listener open.
      ldapsServer.shutDown(true);
    }
    assertThrows(BeanCreationException.class, () -> startAt(url, "ldap.authentication.java.naming.security.protocol", "ssl",
        "ldap.authentication.truststore.path", "stubs/ldap/missing.p12"));
  }

  @Test
  void springPoolingServesTheSameSync() throws Exception {
    try (AnnotationConfigApplicationContext context = start("ldap.synchronization.pooling.type", "spring")) {
      assertTrue(context.getBean("contextSource", ContextSource.class) instanceof PoolingContextSource);
      assertEquals(FULL_SYNC, summary(context.getBean(LdapRegistryService.class).getAllUsersAndGroupsWithResolveMembers()));
    }
  }

  @Test
  void jdkPoolingTurnsJndiPoolingOn() throws Exception {
    // Both jdk and the empty string are tried. Only jdk is expected to set the JNDI pool flag; the
    // empty string must leave that entry absent.
    for (String poolingType : new String[] {"jdk", ""}) {
      try (AnnotationConfigApplicationContext context = start("ldap.synchronization.pooling.type", poolingType)) {
        // This context is taken straight from the ContextSource rather than through a template, so
        // it is closed by hand.
        DirContext ldapContext = context.getBean("contextSource", ContextSource.class).getReadOnlyContext();
        assertEquals(poolingType.equals("jdk") ? "true" : null, ldapContext.getEnvironment().get("com.sun.jndi.ldap.connect.pool"));
        ldapContext.close();
      }
    }
  }

}

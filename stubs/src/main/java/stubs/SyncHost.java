/*
 * Does the host application's part and no more: builds the Spring context from a properties file,
 * runs one LdapRegistryService call and prints what comes back.
 */
package stubs;

import com.activiti.domain.sync.ExternalIdmGroup;
import com.activiti.domain.sync.ExternalIdmQueryResult;
import com.activiti.domain.sync.ExternalIdmUser;
import com.norvator.idm.ldap.LdapConfiguration;
import com.norvator.idm.ldap.LdapGroup;
import com.norvator.idm.ldap.service.LdapRegistryService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

public class SyncHost {

  private static final String USAGE = "usage: SyncHost <properties file> full | groups | users | groups-since <date> | users-since <date>"
      + " (date as an ISO-8601 instant, for instance 2026-01-01T00:00:00Z)";

  /**
   * Puts the settings into the Environment and registers LdapConfiguration, as the host does.
   */
  public static AnnotationConfigApplicationContext start(Properties settings) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("ldap", settings));
    context.register(LdapConfiguration.class);
    context.refresh();
    return context;
  }

  public static Properties load(String propertiesFile) throws Exception {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(propertiesFile)) {
      settings.load(in);
    }
    return settings;
  }

  public static void main(String[] args) throws Exception {
    String command = args.length > 1 ? args[1] : "";
    boolean since = command.endsWith("-since");
    if (!List.of("full", "groups", "users", "groups-since", "users-since").contains(command) || since && args.length < 3) {
      System.out.println(USAGE);
      return;
    }
    try (AnnotationConfigApplicationContext context = start(load(args[0]))) {
      LdapRegistryService registry = context.getBean(LdapRegistryService.class);
      Date date = since ? Date.from(Instant.parse(args[2])) : null;
      switch (command) {
        case "full":
          ExternalIdmQueryResult result = registry.getAllUsersAndGroupsWithResolveMembers();
          result.getGroups().forEach(group -> printTree(group, ""));
          System.out.println("Users:");
          result.getUsers().forEach(user -> printUser(user, "  "));
          break;
        case "groups":
          registry.getAllGroups().forEach(SyncHost::printGroup);
          break;
        case "groups-since":
          registry.getGroupsModifiedSince(date).forEach(SyncHost::printGroup);
          break;
        case "users":
          registry.getAllUsers().forEach(user -> printUser(user, ""));
          break;
        default:
          registry.getUsersModifiedSince(date).forEach(user -> printUser(user, ""));
      }
    }
  }

  private static void printTree(ExternalIdmGroup group, String indent) {
    System.out.println(indent + "group " + group.getName() + " (" + group.getOriginalSrcId() + ")");
    group.getUsers().forEach(user -> printUser(user, indent + "  "));
    group.getChildGroups().forEach(child -> printTree(child, indent + "  "));
  }

  private static void printGroup(LdapGroup group) {
    System.out.println("group " + group.getName() + " (" + group.getDn() + ")");
    group.getMemberDns().forEach(member -> System.out.println("  member " + member));
    group.getUsers().forEach(user -> printUser(user, "  "));
  }

  private static void printUser(ExternalIdmUser user, String indent) {
    System.out.println(indent + "user " + user.getId() + ": " + user.getFirstName() + " " + user.getLastName()
        + " <" + user.getEmail() + "> (" + user.getOriginalSrcId() + ")");
  }

}

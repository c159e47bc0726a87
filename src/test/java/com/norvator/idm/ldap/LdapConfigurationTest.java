package com.norvator.idm.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.ldap.core.LdapTemplate;
import org.junit.jupiter.api.Test;

class LdapConfigurationTest {

  private static AnnotationConfigApplicationContext start(Map<String, Object> settings) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("settings", settings));
    context.register(LdapConfiguration.class);
    context.refresh();
    return context;
  }

  @Test
  void noLdapBeanWhenEveryFlagIsOff() {
    try (AnnotationConfigApplicationContext context = start(Map.of("ldap.authentication.enabled", "false",
        "ldap.synchronization.full.enabled", "false", "ldap.synchronization.differential.enabled", "false"))) {
      assertEquals(0, context.getBeanNamesForType(LdapTemplate.class).length);
    }
  }

  @Test
  void missingRequiredKeyStopsStartup() {
    BeanCreationException e = assertThrows(BeanCreationException.class, () -> start(Map.of(
        "ldap.synchronization.full.enabled", "true",
        "ldap.authentication.java.naming.provider.url", "ldap://localhost:10389",
        "ldap.synchronization.java.naming.security.principal", "cn=sync,dc=example,dc=com",
        "ldap.synchronization.java.naming.security.credentials", "secret")));
    assertTrue(e.getMostSpecificCause().getMessage().contains("ldap.synchronization.userSearchBase"));
  }

}

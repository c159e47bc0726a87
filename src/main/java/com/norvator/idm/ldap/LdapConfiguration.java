/*
 * Builds the Spring LDAP beans from environment properties: a context source with a URL, bind DN,
 * password and optional JNDI settings, an optional Spring connection pool around it, and an
 * LdapTemplate on top. Each bean is guarded by LdapEnabled, so none exist unless authentication,
 * full synchronization or differential synchronization is switched on. ldapTemplate calls
 * contextSource, which calls ldapContextSource, and that method hands off to
 * handleAdditionalContextProperties, which may load a trust store for SSL. The property
 * ldap.synchronization.pooling.type is read in two places and picks JDK pooling, Spring pooling or
 * none.
 */
package com.norvator.idm.ldap;

import com.norvator.idm.ldap.util.CustomSSLSocketFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.pool.factory.PoolingContextSource;
import org.springframework.ldap.pool.validation.DefaultDirContextValidator;

/**
 * The scan of the service package is not conditional, so those components are registered even when
 * LdapEnabled is false and the LDAP beans are absent.
 */
@Configuration
@ComponentScan(basePackages = "com.norvator.idm.ldap.service")
public class LdapConfiguration {

  /**
   * Used only for the warning about an incomplete SSL trust store configuration.
   */
  private static final Logger logger = LoggerFactory.getLogger(LdapConfiguration.class);

  /**
   * Source of every property read in this class; optional keys that are not set come back as null
   * and are skipped.
   */
  @Autowired
  private Environment env;

  @Conditional(LdapEnabled.class)
  @Bean(name = "ldapContextSource")
  public LdapContextSource ldapContextSource() {
    LdapContextSource ldapContextSource = new LdapContextSource();
    // getRequiredProperty throws when the key is absent, so a missing URL, bind DN or password
    // stops bean creation instead of yielding an unusable source.
    ldapContextSource.setUrl(env.getRequiredProperty("ldap.authentication.java.naming.provider.url"));
    ldapContextSource.setUserDn(env.getRequiredProperty("ldap.synchronization.java.naming.security.principal"));
    ldapContextSource.setPassword(env.getRequiredProperty("ldap.synchronization.java.naming.security.credentials"));

    handleAdditionalContextProperties(ldapContextSource);

    return ldapContextSource;
  }

  /**
   * Collects optional JNDI keys into one map and installs it as the base environment; each key is
   * added only when its property is non-empty, so an unset property leaves the JNDI default in
   * place.
   */
  private void handleAdditionalContextProperties(LdapContextSource contextSource) {
    Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Authentication type
    String authenticationType = env.getProperty("ldap.synchronization.java.naming.security.authentication");
    if (StringUtils.isNotEmpty(authenticationType)) {
      additionalProperties.put("java.naming.security.authentication", authenticationType);
    }

    // Initial context factory
    String contextFactory = env.getProperty("ldap.authentication.java.naming.factory.initial");
    if (StringUtils.isNotEmpty(contextFactory)) {
      additionalProperties.put("java.naming.factory.initial", contextFactory);
    }

    // Security
    String securityProtocol = env.getProperty("ldap.authentication.java.naming.security.protocol");
    if (StringUtils.isNotEmpty(securityProtocol)) {
      additionalProperties.put("java.naming.security.protocol", securityProtocol);

      // If it's SSL, then we need to make sure that the trustmanagers is part of the ldap context
      if (securityProtocol.equals("ssl")) {
        String trustStorePath = env.getProperty("ldap.authentication.truststore.path");
        String trustStoreType = env.getProperty("ldap.authentication.truststore.type");
        String trustStorePassPhrase = env.getProperty("ldap.authentication.truststore.passphrase");

        // All three truststore properties must be set; if any one is missing, the warning is
        // logged and JNDI uses its default socket factory.
        if (trustStorePath == null || trustStoreType == null || trustStorePassPhrase == null) {
          logger.warn("The SSL configuration for LDAPS is not full, the default configuration will be used.");
        } else {
          // JNDI receives only the factory class name and obtains the factory itself, so the trust
          // store has to be handed to CustomSSLSocketFactory statically before the name is
          // registered.
          KeyStore trustStore = initTrustStore(trustStoreType, trustStorePath, trustStorePassPhrase);
          CustomSSLSocketFactory.initTrustedSSLSocketFactory(trustStore);
          additionalProperties.put("java.naming.ldap.factory.socket", CustomSSLSocketFactory.class.getName());
        }
      }
    }

    // Referral handling
    String referral = env.getProperty("ldap.synchronization.java.naming.referral");
    if (StringUtils.isNotEmpty(referral)) {
      // valid values: throw | ignore | follow
      additionalProperties.put("java.naming.referral", referral);
    }

    // Socket level timeout
    String timeout = env.getProperty("ldap.authentication.java.naming.read.timeout");
    // The string is passed through unchanged; for example, 5000 makes a read that waits longer
    // than five seconds fail.
    if (StringUtils.isNotEmpty(timeout)) {
      // com.sun.jndi.ldap.read.timeout: read timeout in milliseconds
      // (socket timeout)
      additionalProperties.put("com.sun.jndi.ldap.read.timeout", timeout);
    }

    // JNDI level pooling support
    String jdkPooling = env.getProperty("ldap.synchronization.pooling.type");
    // This shares the pooling type property with contextSource: "jdk" enables JNDI pooling here,
    // and "spring" wraps the source in a Spring pool instead, so the two never combine. The pooled
    // flag is needed too: without it the context source removes the pool key from the environment.
    if (StringUtils.isNotEmpty(jdkPooling) && "jdk".equals(jdkPooling)) {
      contextSource.setPooled(true);
      additionalProperties.put("com.sun.jndi.ldap.connect.pool", true);
    }

    // When no optional property was set the map stays empty and the context source keeps its own
    // base environment.
    if (additionalProperties.size() > 0) {
      contextSource.setBaseEnvironmentProperties(additionalProperties);
    }
  }

  /**
   * Every checked failure is rethrown as a RuntimeException with its own message, which aborts
   * creation of the ldapContextSource bean.
   */
  private KeyStore initTrustStore(String trustStoreType, String trustStorePath, String trustStorePassPhrase) {
    KeyStore ks = null;
    try {
      // An unknown store type fails here, before any file is opened.
      ks = KeyStore.getInstance(trustStoreType);
    } catch (KeyStoreException kse) {
      throw new RuntimeException("No trust store provider supports " + trustStoreType, kse);
    }
    try {
      ks.load(new FileInputStream(trustStorePath), trustStorePassPhrase.toCharArray());
    } catch (FileNotFoundException fnfe) {
      throw new RuntimeException("The truststore file is not found.", fnfe);
    } catch (IOException ioe) {
      throw new RuntimeException("The truststore file cannot be read.", ioe);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException("Algorithm used to check the integrity of the truststore cannot be found.", nsae);
    } catch (CertificateException ce) {
      throw new RuntimeException("The certificates cannot be loaded from truststore.", ce);
    }
    return ks;
  }

  @Conditional(LdapEnabled.class)
  @Bean(name = "contextSource")
  public ContextSource contextSource() {
    // Inside a Configuration class this call goes through the Spring proxy and returns the
    // ldapContextSource singleton, so the pool wraps the same instance that is exposed as a bean.
    LdapContextSource baseLdapPathContextSource = ldapContextSource();

    // Only the exact value spring creates a pool; jdk, any other value or no value returns the
    // source itself, with JDK pooling already set up for jdk.
    String connectionPoolingType = env.getProperty("ldap.synchronization.pooling.type");
    if ("spring".equals(connectionPoolingType)) {
      // Completes the source's setup explicitly before it is wrapped, so the pool starts from a
      // fully initialised source.
      baseLdapPathContextSource.afterPropertiesSet();
      return createPoolingContextSource(baseLdapPathContextSource);
    } else {
      return baseLdapPathContextSource;
    }
  }

  /**
   * Copies each pool setting only when its property is present; absent ones keep
   * PoolingContextSource's defaults. The Environment converts numeric and boolean values, and a
   * value that cannot be converted makes the lookup throw and bean creation fail.
   */
  private PoolingContextSource createPoolingContextSource(LdapContextSource ldapContextSource) {
    PoolingContextSource poolingContextSource = new PoolingContextSource();
    poolingContextSource.setContextSource(ldapContextSource);

    Integer minIdle = env.getProperty("ldap.synchronization.pooling.minIdle", Integer.class);
    if (minIdle != null) {
      poolingContextSource.setMinIdle(minIdle);
    }

    Integer maxIdle = env.getProperty("ldap.synchronization.pooling.maxIdle", Integer.class);
    if (maxIdle != null) {
      poolingContextSource.setMaxIdle(maxIdle);
    }

    Integer maxActive = env.getProperty("ldap.synchronization.pooling.maxActive", Integer.class);
    if (maxActive != null) {
      poolingContextSource.setMaxActive(maxActive);
    }

    Integer maxTotal = env.getProperty("ldap.synchronization.pooling.maxTotal", Integer.class);
    if (maxTotal != null) {
      poolingContextSource.setMaxTotal(maxTotal);
    }

    Integer maxWait = env.getProperty("ldap.synchronization.pooling.maxWait", Integer.class);
    if (maxWait != null) {
      poolingContextSource.setMaxWait(maxWait);
    }

    // Only the exact strings block, fail and grow are recognised; any other value, including a
    // different case such as Block, leaves the default action.
    String exhaustedAction = env.getProperty("ldap.synchronization.pooling.whenExhaustedAction");
    if ("block".equals(exhaustedAction)) {
      poolingContextSource.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
    } else if ("fail".equals(exhaustedAction)) {
      poolingContextSource.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
    } else if ("grow".equals(exhaustedAction)) {
      poolingContextSource.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
    }

    Boolean testOnBorrow = env.getProperty("ldap.synchronization.pooling.testOnBorrow", Boolean.class);
    if (testOnBorrow != null) {
      poolingContextSource.setTestOnBorrow(testOnBorrow);
    }

    Boolean testOnReturn = env.getProperty("ldap.synchronization.pooling.testOnReturn", Boolean.class);
    if (testOnReturn != null) {
      poolingContextSource.setTestOnReturn(testOnReturn);
    }

    Boolean testWhileIdle = env.getProperty("ldap.synchronization.pooling.testWhileIdle", Boolean.class);
    if (testWhileIdle != null) {
      poolingContextSource.setTestWhileIdle(testWhileIdle);
    }

    Long timeBetweenEvictionRuns = env.getProperty("ldap.synchronization.pooling.timeBetweenEvictionRunsMillis", Long.class);
    if (timeBetweenEvictionRuns != null) {
      poolingContextSource.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRuns);
    }

    Long minEvicteableTime = env.getProperty("ldap.synchronization.pooling.minEvictableIdleTimeMillis", Long.class);
    if (minEvicteableTime != null) {
      poolingContextSource.setMinEvictableIdleTimeMillis(minEvicteableTime);
    }

    Integer numTestsPerEvictionRun = env.getProperty("ldap.synchronization.pooling.numTestsPerEvictionRun", Integer.class);
    if (numTestsPerEvictionRun != null) {
      poolingContextSource.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }

    // Validation settings
    DefaultDirContextValidator validator = new DefaultDirContextValidator();
    poolingContextSource.setDirContextValidator(validator);

    String validationBase = env.getProperty("ldap.synchronization.pooling.validation.base");
    if (StringUtils.isNotEmpty(validationBase)) {
      validator.setBase(validationBase);
    }

    String validationFilter = env.getProperty("ldap.synchronization.pooling.validation.filter");
    if (StringUtils.isNotEmpty(validationFilter)) {
      validator.setFilter(validationFilter);
    }

    String searchControlsRefs = env.getProperty("ldap.synchronization.pooling.validation.searchControlsRefs");
    if (StringUtils.isNotEmpty(searchControlsRefs)) {
      SearchControls searchControls = new SearchControls();
      // object and oneLevel map to their scopes, and any other non-empty value, for example
      // subtree or a misspelt name, falls back to SUBTREE_SCOPE.
      if ("object".equals(searchControlsRefs)) {
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
      } else if ("oneLevel".equals(searchControlsRefs)) {
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      } else {
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      }
      validator.setSearchControls(searchControls);
    }

    return poolingContextSource;
  }

  @Conditional(LdapEnabled.class)
  @Bean
  public LdapTemplate ldapTemplate() {
    // Built on the contextSource bean, so callers get the Spring pool, the JDK-pooled source or
    // the plain source depending on the pooling type.
    return new LdapTemplate(contextSource());
  }

  /**
   * Enables the LDAP beans when at least one of the three flags is true; each defaults to false
   * when unset, so with only ldap.synchronization.full.enabled set to true the beans are still
   * created.
   */
  public static class LdapEnabled implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
      Boolean authenticationEnabled = context.getEnvironment().getProperty("ldap.authentication.enabled", Boolean.class,
          false);
      Boolean fullSyncEnabled = context.getEnvironment().getProperty("ldap.synchronization.full.enabled", Boolean.class,
          false);
      Boolean differentialSyncEnabled = context.getEnvironment().getProperty("ldap.synchronization.differential.enabled", Boolean.class,
          false);
      return (authenticationEnabled || fullSyncEnabled || differentialSyncEnabled);
    }

  }

}

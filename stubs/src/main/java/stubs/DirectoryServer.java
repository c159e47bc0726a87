/*
 * Stand-in for the directories this module is used with (LDAP servers, and Active Directory with
 * its ranged member retrieval), which cannot be had here. It runs UnboundID LDAP SDK's in-memory
 * directory server on a loopback port, loaded from stubs/ldap/sample.ldif, plain or on LDAPS.
 */
package stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class DirectoryServer {

  public static final String BASE_DN       = "dc=example,dc=com";
  public static final String BIND_DN       = "cn=sync,dc=example,dc=com";
  public static final String BIND_PASSWORD = "secret";
  public static final String LDIF          = "stubs/ldap/sample.ldif";

  private static final Pattern RANGE = Pattern.compile("(\\w+);range=(\\d+)-(\\d+|\\*)");

  /**
   * Starts the server on the given port (0 picks a free one), on LDAPS when a key store is given.
   */
  public static InMemoryDirectoryServer start(int port, String keyStorePath, String keyStorePassword) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    if (keyStorePath == null) {
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, port, null));
    } else {
      SSLUtil sslUtil = new SSLUtil(new KeyStoreKeyManager(keyStorePath, keyStorePassword.toCharArray(), "PKCS12", null), null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, port, sslUtil.createSSLServerSocketFactory(), null));
    }
    config.addInMemoryOperationInterceptor(new RangedAttributeInterceptor());
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, LDIF);
    server.startListening();
    return server;
  }

  /**
   * Arguments: [port [keyStorePath keyStorePassword]]; runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
    boolean ldaps = args.length > 2;
    InMemoryDirectoryServer server = start(port, ldaps ? args[1] : null, ldaps ? args[2] : null);
    System.out.println("Directory server stand-in on " + (ldaps ? "ldaps" : "ldap") + "://localhost:" + server.getListenPort()
        + ", base " + BASE_DN + ", bind " + BIND_DN + " / " + BIND_PASSWORD);
    Thread.currentThread().join();
  }

  /**
   * Emulates Active Directory's ranged retrieval: a request for member;range=LOW-HIGH gets back an
   * attribute of that name with values LOW..HIGH, or one named member;range=LOW-* with the rest
   * when HIGH reaches the last value.
   */
  static class RangedAttributeInterceptor extends InMemoryOperationInterceptor {

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
      SearchRequest search = request.getRequest().duplicate();
      List<String> attributes = new ArrayList<>(search.getAttributeList());
      for (String attribute : search.getAttributeList()) {
        Matcher range = RANGE.matcher(attribute);
        if (range.matches()) {
          attributes.add(range.group(1));
        }
      }
      search.setAttributes(attributes);
      request.setRequest(search);
    }

    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
      Entry entry = result.getSearchEntry().duplicate();
      for (String attribute : result.getRequest().getAttributeList()) {
        Matcher range = RANGE.matcher(attribute);
        if (range.matches() && entry.hasAttribute(range.group(1))) {
          String[] values = entry.getAttributeValues(range.group(1));
          int low = Integer.parseInt(range.group(2));
          int last = values.length - 1;
          int high = "*".equals(range.group(3)) ? last : Math.min(Integer.parseInt(range.group(3)), last);
          entry.removeAttribute(range.group(1));
          entry.addAttribute(range.group(1) + ";range=" + low + "-" + (high == last ? "*" : "" + high),
              Arrays.copyOfRange(values, low, high + 1));
        }
      }
      result.setSearchEntry(entry);
    }

  }

}

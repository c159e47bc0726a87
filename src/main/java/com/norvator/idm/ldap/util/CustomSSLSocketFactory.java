/*
 * Builds one TLS socket factory from a trust store and puts it behind instances that hold no state
 * of their own. The static init method stores the factory, and every instance method forwards to
 * whatever factory is stored at the moment of the call. Init has to run before the first socket or
 * cipher-suite request, because the forwarding methods use the field as it is, with no fallback to
 * a default factory.
 */
package com.norvator.idm.ldap.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * JNDI knows the socket factory only by class name and obtains it through getDefault(), so the
 * trust store is handed over beforehand through initTrustedSSLSocketFactory. The sockets made
 * here trust exactly the certificates of that store.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

  /**
   * Each init call replaces this field. Instances read it on every call, so those created earlier
   * also switch to the new trust, while sockets already made keep the trust they were built with.
   */
  private static SSLSocketFactory trustedSocketFactory;

  public static synchronized void initTrustedSSLSocketFactory(KeyStore trustStore) {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers mean the client offers no certificate of its own, and a null
      // SecureRandom lets the JDK choose its default source.
      sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
      trustedSocketFactory = sslContext.getSocketFactory();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("The SSL socket factory cannot be built from the truststore.", e);
    }
  }

  public static SocketFactory getDefault() {
    return new CustomSSLSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return trustedSocketFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return trustedSocketFactory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket() throws IOException {
    return trustedSocketFactory.createSocket();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return trustedSocketFactory.createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return trustedSocketFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return trustedSocketFactory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return trustedSocketFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return trustedSocketFactory.createSocket(address, port, localAddress, localPort);
  }

}

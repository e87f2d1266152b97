/*
 * Wraps the default socket factory of an SSLContext initialised with platform defaults, and
 * restricts each socket it creates to TLSv1.2. Every createSocket overload delegates and passes
 * the result through enableTls12, while cipher suite queries go straight to the delegate.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLSv1.2を有効にするためのSocketFactory.
 * 生成したSSL Socketに対して、TLSv1.2を有効にするための処理を追加します。
 */
public class TLSSocketFactory extends SSLSocketFactory {

  public SSLSocketFactory delegate;

  public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers, trust managers and random source make the context use the platform
    // defaults.
    context.init(null, null, null);
    delegate = context.getSocketFactory();
  }

  /**
   * SSL SocketのenabledProtocolsに"TLSv1.2"を設定します。
   * @param socket 対象Socket
   * @return enabledProtocolsに"TLSv1.2"が設定されたSocket
   */
  public final Socket enableTls12(Socket socket) {
    // Only SSLSocket instances are changed; other sockets pass through untouched. The enabled list
    // is replaced rather than extended, so every other protocol version is off on that socket.
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
    }
    return socket;
  }

  @Override
  public Socket createSocket() throws IOException {
    // An unconnected socket is restricted before any handshake can happen.
    return enableTls12(delegate.createSocket());
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket also
    // closes s.
    return enableTls12(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    return enableTls12(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
  }
}

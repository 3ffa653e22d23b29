// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): transport settings.
package org.pjsip.pjsua2;

public class TransportConfig {
  private long port;

  long getPort() {
    return port;
  }

  public void setPort(long value) {
    port = value;
  }

  /** Reads the "TransportConfig" object of a pjsua2 JSON document. */
  public void readObject(ContainerNode node) throws Exception {
    // Only the port is read here, unlike pjsua2, which also reads the other transport settings
    // from this container.
    port = node.readContainer("TransportConfig").readLong("port", port);
  }
}

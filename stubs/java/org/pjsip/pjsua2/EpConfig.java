// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): endpoint settings.
package org.pjsip.pjsua2;

public class EpConfig {
  private final UaConfig uaConfig = new UaConfig();
  private final LogConfig logConfig = new LogConfig();
  private final MediaConfig medConfig = new MediaConfig();

  public UaConfig getUaConfig() {
    return uaConfig;
  }

  public LogConfig getLogConfig() {
    return logConfig;
  }

  public MediaConfig getMedConfig() {
    return medConfig;
  }

  /** Reads the "EpConfig" object of a pjsua2 JSON document. */
  public void readObject(ContainerNode node) throws Exception {
    ContainerNode ep = node.readContainer("EpConfig");
    // Missing groups are skipped and only some fields are read, whereas pjsua2 reads every field
    // and throws when a group is missing.
    if (ep.has("UaConfig")) {
      ContainerNode ua = ep.readContainer("UaConfig");
      uaConfig.setUserAgent(ua.readString("userAgent", uaConfig.getUserAgent()));
      uaConfig.setThreadCnt(ua.readLong("threadCnt", uaConfig.getThreadCnt()));
      uaConfig.setMainThreadOnly(ua.readBoolean("mainThreadOnly", uaConfig.getMainThreadOnly()));
    }
    if (ep.has("LogConfig")) {
      logConfig.readObject(ep.readContainer("LogConfig"));
    }
    if (ep.has("MediaConfig")) {
      ContainerNode med = ep.readContainer("MediaConfig");
      medConfig.setClockRate(med.readLong("clockRate", medConfig.getClockRate()));
      medConfig.setSndClockRate(med.readLong("sndClockRate", medConfig.getSndClockRate()));
      medConfig.setNoVad(med.readBoolean("noVad", medConfig.getNoVad()));
      medConfig.setEcOptions(med.readLong("ecOptions", medConfig.getEcOptions()));
      medConfig.setEcTailLen(med.readLong("ecTailLen", medConfig.getEcTailLen()));
    }
  }
}

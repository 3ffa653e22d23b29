// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): log settings.
package org.pjsip.pjsua2;

public class LogConfig {
  private long level = 5;
  private long consoleLevel = 4;
  private long decor = pj_log_decoration.PJ_LOG_HAS_SENDER.swigValue() | pj_log_decoration.PJ_LOG_HAS_TIME.swigValue()
      | pj_log_decoration.PJ_LOG_HAS_MICRO_SEC.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()
      | pj_log_decoration.PJ_LOG_HAS_SPACE.swigValue() | pj_log_decoration.PJ_LOG_HAS_THREAD_SWC.swigValue()
      | pj_log_decoration.PJ_LOG_HAS_INDENT.swigValue();
  private String filename = "";
  private long fileFlags;
  private LogWriter writer;

  /**
   * This getter and the level, filename, flags and writer getters are package-private here,
   * whereas pjsua2's are public.
   */
  long getLevel() {
    return level;
  }

  public void setLevel(long value) {
    level = value;
  }

  long getConsoleLevel() {
    return consoleLevel;
  }

  public void setConsoleLevel(long value) {
    consoleLevel = value;
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long value) {
    decor = value;
  }

  String getFilename() {
    return filename;
  }

  public void setFilename(String value) {
    filename = value;
  }

  long getFileFlags() {
    return fileFlags;
  }

  public void setFileFlags(long value) {
    fileFlags = value;
  }

  LogWriter getWriter() {
    return writer;
  }

  public void setWriter(LogWriter value) {
    writer = value;
  }

  /**
   * Package-private and takes the LogConfig object itself, whereas pjsua2's public readObject
   * looks that object up in the node.
   */
  void readObject(ContainerNode node) throws Exception {
    level = node.readLong("level", level);
    consoleLevel = node.readLong("consoleLevel", consoleLevel);
    decor = node.readLong("decor", decor);
    filename = node.readString("filename", filename);
    fileFlags = node.readLong("fileFlags", fileFlags);
  }
}

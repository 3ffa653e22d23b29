// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a pjsua2 JSON configuration document.
package org.pjsip.pjsua2;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonDocument {
  private JSONObject root;

  public void loadFile(String filename) throws Exception {
    File f = new File(filename);
    byte[] data = new byte[(int) f.length()];
    InputStream in = new FileInputStream(f);
    try {
      int off = 0;
      while (off < data.length) {
        int n = in.read(data, off, data.length - off);
        if (n < 0) {
          throw new IOException("short read " + filename);
        }
        off += n;
      }
    } finally {
      in.close();
    }
    root = new JSONObject(new String(data, "UTF-8"));
  }

  public ContainerNode getRootContainer() {
    return new ContainerNode(root != null ? root : new JSONObject());
  }

  public void delete() {
    root = null;
  }
}

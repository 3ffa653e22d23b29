// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one object of a JSON document.
package org.pjsip.pjsua2;

import org.json.JSONObject;

public class ContainerNode {
  private final JSONObject json;

  ContainerNode(JSONObject json) {
    this.json = json;
  }

  public ContainerNode readContainer(String name) throws Exception {
    JSONObject child = json.optJSONObject(name);
    if (child == null) {
      throw new Exception("Title:       ContainerNode::readContainer()\nCode:        70015\nDescription: Object \""
          + name + "\" not found (PJ_ENOTFOUND)\nLocation:    json.cpp");
    }
    return new ContainerNode(child);
  }

  boolean has(String name) {
    return json.has(name);
  }

  /**
   * A missing name gives the default here, whereas pjsua2's read methods take no default and
   * throw.
   */
  long readLong(String name, long def) {
    return json.optLong(name, def);
  }

  boolean readBoolean(String name, boolean def) {
    return json.optBoolean(name, def);
  }

  String readString(String name, String def) {
    return json.optString(name, def);
  }
}

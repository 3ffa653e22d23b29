/*
 * A single-instance Dagger factory for ViewSelectGroup; each get call builds a new instance
 * through the no-argument constructor.
 */
package cn.velvirio.sc_uni_app.widget;

import dagger.internal.Factory;

public enum ViewSelectGroup_Factory implements Factory<ViewSelectGroup> {
  INSTANCE;

  @Override
  public ViewSelectGroup get() {
    return new ViewSelectGroup();
  }

  public static Factory<ViewSelectGroup> create() {
    return INSTANCE;
  }
}

package com.mivotia.cyy.customer;

public final class Manifest {
  /**
   * Permission name strings for this package, kept as constants so code can refer to them by
   * field.
   */
  public static final class permission {
    /** 接收JPush消息的自定义权限 */
    public static final String JPUSH_MESSAGE="com.mivotia.cyy.customer.permission.JPUSH_MESSAGE";
  }
}

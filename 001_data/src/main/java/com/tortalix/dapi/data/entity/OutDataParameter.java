package com.tortalix.dapi.data.entity;

/**
 * 执行存储过程输出参数
 * 
 */

public class OutDataParameter extends AbstractDataParameter {

  /**
   * @param name
   *            参数名称
   * @param sqlType
   *            参数数据类型
   */
  public OutDataParameter(String name, int sqlType) {
    // The value stays null until the call fills it in.
    super(name, sqlType);
  }

}

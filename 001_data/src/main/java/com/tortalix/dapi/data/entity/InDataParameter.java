package com.tortalix.dapi.data.entity;

/**
 * 执行存储过程输入参数
 * 
 */

public class InDataParameter extends AbstractDataParameter {

  /**
   * @param name
   *            参数名称
   * @param sqlType
   *            参数数据类型
   */
  public InDataParameter(String name, int sqlType) {
    // Adds nothing to the base class; only this type marks the parameter as input.
    super(name, sqlType);
  }

}

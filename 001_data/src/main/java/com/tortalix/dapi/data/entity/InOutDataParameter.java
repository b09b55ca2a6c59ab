package com.tortalix.dapi.data.entity;

/**
 * 执行存储过程输入输出参数
 * 
 */

public class InOutDataParameter extends AbstractDataParameter {

  /**
   * @param name
   *            参数名称
   * @param sqlType
   *            参数数据类型
   */
  public InOutDataParameter(String name, int sqlType) {
    // The value is the input before the call and the output after it, as "hi" becomes "hi!".
    super(name, sqlType);
  }

}

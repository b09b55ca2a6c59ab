package com.tortalix.dapi.data.entity;

/**
 * 执行存储过程参数
 * 
 */

public abstract class DataParameter {

  /**
   * 获取字符串型的参数名称
   * 
   * @return name 参数名称
   */
  public abstract String getName();

  /**
   * 获取数据库类型
   * 
   * @return dbType 数据库类型
   */
  public abstract int getSqlType();

  /**
   * 获取参数的值
   * 
   * @return value 参数的值
   */
  public abstract Object getValue();

  /**
   * 设置参数的值
   * 
   * @param value
   *            参数的值
   */
  public abstract void setValue(Object value);

}

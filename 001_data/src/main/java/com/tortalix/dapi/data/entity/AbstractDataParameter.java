/*
 * Keeps a stored-procedure parameter's name and JDBC type, both fixed at construction, plus a
 * value that setValue can replace at any time.
 */
package com.tortalix.dapi.data.entity;

/**
 * 执行存储过程参数的公共实现, 保存参数名称、数据库类型和参数的值
 * 
 */

public abstract class AbstractDataParameter extends DataParameter {

  private String name;

  private int sqlType;

  /**
   * Stays null until setValue runs, because the constructor never sets it.
   */
  private Object value;

  protected AbstractDataParameter(String name, int sqlType) {
    this.name = name;
    this.sqlType = sqlType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getSqlType() {
    return sqlType;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public void setValue(Object value) {
    this.value = value;
  }

}

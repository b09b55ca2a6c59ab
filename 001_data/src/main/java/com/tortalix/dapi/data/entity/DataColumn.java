/*
 * Serializable bean that pairs a column name with the database type name as text; both fields stay
 * null until their setters run.
 */
package com.tortalix.dapi.data.entity;

import java.io.Serializable;

/**
 * 二维表的列: 列名称和数据库类型名称
 * 
 */

public class DataColumn implements Serializable {

  private String name;

  private String type;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

}

/*
 * Stored-procedure parameter built from a name alone; its JDBC type is always Types.OTHER.
 */
package com.tortalix.dapi.data.entity;

import java.sql.Types;

/**
 * 执行存储过程结果集输出参数, 调用后其值为结果集的DataTable
 * 
 */

public class ResultSetDataParameter extends AbstractDataParameter {

  /**
   * @param name
   *            参数名称
   */
  public ResultSetDataParameter(String name) {
    super(name, Types.OTHER);
  }

}

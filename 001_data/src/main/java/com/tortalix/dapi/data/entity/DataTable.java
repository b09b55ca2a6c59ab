/*
 * Keeps a table's columns and rows in the order they were added, plus two paging facts: the total
 * row count and whether rows follow this page. The getters return the live lists, so any change a
 * caller makes to them lands in the table.
 */
package com.tortalix.dapi.data.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 二维表内存存储结构 非线程安全
 * 
 */

public class DataTable implements Serializable {

  private String tableName;

  /**
   * Created empty, so addDataColumn and getDataColumns never meet null, even on an empty table.
   */
  private List<DataColumn> dataColumns = new ArrayList<DataColumn>();

  private List<DataRow> dataRows = new ArrayList<DataRow>();

  /**
   * 查询结果的总行数, 分页查询时为全部结果的行数
   */
  private long totalRowNum;

  /**
   * 分页查询时, 本页之后是否还有数据行
   */
  private boolean hasMoreRow;

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<DataColumn> getDataColumns() {
    return dataColumns;
  }

  public void addDataColumn(DataColumn dataColumn) {
    dataColumns.add(dataColumn);
  }

  public List<DataRow> getDataRows() {
    return dataRows;
  }

  public void addDataRow(DataRow dataRow) {
    dataRows.add(dataRow);
  }

  public long getTotalRowNum() {
    return totalRowNum;
  }

  public void setTotalRowNum(long totalRowNum) {
    this.totalRowNum = totalRowNum;
  }

  public boolean isHasMoreRow() {
    return hasMoreRow;
  }

  public void setHasMoreRow(boolean hasMoreRow) {
    this.hasMoreRow = hasMoreRow;
  }

}

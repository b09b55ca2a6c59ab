/*
 * Copies each row of a ResultSet into a DataTable whose columns come from the result metadata, and
 * refuses results larger than a row cap. AbstractDataAccessService builds one and reuses it for
 * its unpaged DataTable queries.
 */
package com.tortalix.dapi.data.resultset.extractor;

import com.tortalix.dapi.data.entity.DataColumn;
import com.tortalix.dapi.data.entity.DataRow;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.exception.QueryDataException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 提取ResultSet 封装
 *
 */

public class DataRowResultSetExtractor implements ResultSetExtractor<DataTable> {

  // 默认单次查询的最大记录数
  public final static int DEFAULT_MAX_ROWNUM = 10000;

  /**
   * The initializer and the no-argument constructor both give 10000.
   */
  private int maxRowNum = DEFAULT_MAX_ROWNUM;

  public DataRowResultSetExtractor() {
    this.maxRowNum = DEFAULT_MAX_ROWNUM;
  }

  /**
   * Any value is taken as given, so a cap of 0 throws on the first row (num 1 > 0);
   * AbstractDataAccessService passes only positive values here.
   */
  public DataRowResultSetExtractor(int maxRowNum) {
    this.maxRowNum = maxRowNum;
  }

  @Override
  public DataTable extractData(ResultSet rs) throws SQLException, DataAccessException {
    DataTable dataTable = new DataTable();
    ResultSetMetaData rsmd = rs.getMetaData();
    // Each column is named by its label, so an SQL alias takes precedence over the underlying
    // column name, and typed by the driver's type name.
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      DataColumn dataColumn = new DataColumn();
      dataColumn.setName(rsmd.getColumnLabel(i));
      dataColumn.setType(rsmd.getColumnTypeName(i));
      dataTable.addDataColumn(dataColumn);
    }
    long num = 0;
    while (rs.next()) {
      DataRow dataRow = new DataRow();
      for (DataColumn column : dataTable.getDataColumns()) {
        // Row keys follow the column order collected above, since DataRow is a LinkedHashMap.
        dataRow.put(column.getName(), rs.getObject(column.getName()));
      }
      dataTable.addDataRow(dataRow);
      num++;
      // Checked after adding, so the exception fires only past the limit: with limit 10000,
      // exactly 10000 rows return and the 10001st row throws.
      if (num > maxRowNum) {
         throw new QueryDataException("数据返回行数超过" + maxRowNum + "条!");
      }
    }
    // Only reached when no more rows than the limit were read.
    dataTable.setTotalRowNum(num);
    return dataTable;
  }

}

/*
 * Builds a DataTable with the result's column labels and types, keeps only the rows inside one
 * page window, and still reads the whole ResultSet so that it can report the total row count and
 * whether rows follow the page.
 */
package com.tortalix.dapi.data.resultset.extractor;

import com.tortalix.dapi.data.entity.DataColumn;
import com.tortalix.dapi.data.entity.DataRow;
import com.tortalix.dapi.data.entity.DataTable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 分页方式提取ResultSet 封装
 * 
 */

public class DataRowPageResultSetExtractor implements ResultSetExtractor<DataTable> {

  private long startIndex;

  private int length;

  public DataRowPageResultSetExtractor(long startIndex, int length) {
    this.startIndex = startIndex;
    this.length = length;
  }

  @Override
  public DataTable extractData(ResultSet rs) throws SQLException, DataAccessException {
    long num = 0;
    boolean hasMoreRow = false;
    DataTable dataTable = new DataTable();
    ResultSetMetaData rsmd = rs.getMetaData();
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      DataColumn dataColumn = new DataColumn();
      dataColumn.setName(rsmd.getColumnLabel(i));
      dataColumn.setType(rsmd.getColumnTypeName(i));
      dataTable.addDataColumn(dataColumn);
    }

    while (rs.next()) {
      // The window is [startIndex, startIndex + length) counted from 0; with startIndex 20, length
      // 10 and 35 rows, rows 20 to 29 are kept.
      if(num >= startIndex && num<(startIndex + length))
      {
        DataRow dataRow = new DataRow();
        for (DataColumn column : dataTable.getDataColumns()) {
          // Values are read by column label; duplicate labels resolve to the first matching column
          // and the row keeps one entry.
          dataRow.put(column.getName(), rs.getObject(column.getName()));
        }
        dataTable.addDataRow(dataRow);
      }
      // Set by the first row past the window, so it is true only when rows exist after the page;
      // in the 35-row example it becomes true at row 30.
      if(hasMoreRow == false && num>=(startIndex + length)){
          hasMoreRow = true;
      }
      num++;
    }
    // The count of every row read (35 in the example), not just the rows on the page.
    dataTable.setTotalRowNum(num);
    dataTable.setHasMoreRow(hasMoreRow);
    return dataTable;
  }

}

package com.tortalix.dapi.data.resultset.extractor;

import com.tortalix.dapi.data.entity.DataRow;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper
 * 
 */

public class DataRowMapper implements RowMapper<DataRow> {

  public DataRowMapper() {

  }

  @Override
  public DataRow mapRow(ResultSet rs, int rowNum) throws SQLException {

    DataRow dataRow = new DataRow();
    // Keys are column labels, so a result with duplicate labels keeps only the last value.
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
      dataRow.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
    }

    
    return dataRow;
  }


}

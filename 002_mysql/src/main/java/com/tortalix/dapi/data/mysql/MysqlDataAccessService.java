/*
 * Runs MySQL stored procedures through Spring's SimpleJdbcCall and exposes a separate pair of
 * paging templates built over the same data source. doExecuteStoredProcedure turns each
 * DataParameter, by its subtype, into a declared call parameter, puts input values in an args map,
 * and tracks out, in-out and result-set parameters by name. After the call, returned values are
 * written back into the caller's own parameter objects, and result sets come back as named
 * DataTables. The paging templates are created once in the constructor and kept apart from the
 * inherited jdbcTemplate that stored procedure calls use.
 */
package com.tortalix.dapi.data.mysql;

import com.tortalix.dapi.data.core.AbstractDataAccessService;
import com.tortalix.dapi.data.entity.DataParameter;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.InDataParameter;
import com.tortalix.dapi.data.entity.InOutDataParameter;
import com.tortalix.dapi.data.entity.OutDataParameter;
import com.tortalix.dapi.data.entity.ResultSetDataParameter;
import com.tortalix.dapi.data.resultset.extractor.DataRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlInOutParameter;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlReturnResultSet;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class MysqlDataAccessService extends AbstractDataAccessService {

	private DataRowMapper dataRowMapper = new DataRowMapper();

	private MysqlPageJdbcTemplate pageJdbcTemplate;

	private NamedParameterJdbcTemplate pageNamedParameterJdbcTemplate;

	public MysqlDataAccessService(String name, DataSource dataSource) {
		this(name, 0, dataSource);
	}

	public MysqlDataAccessService(String name, int maxRowNum, DataSource dataSource) {
		super(name, maxRowNum, dataSource);
		pageJdbcTemplate = new MysqlPageJdbcTemplate(dataSource);
		// Asks the driver for rows in batches of 10000; this applies only to the paging template,
		// not to the inherited jdbcTemplate.
		pageJdbcTemplate.setFetchSize(10000);
		// Wraps the paging template, so named-parameter queries share its data source and fetch
		// size.
		pageNamedParameterJdbcTemplate = new NamedParameterJdbcTemplate(pageJdbcTemplate);
	}

	public DataTable[] doExecuteStoredProcedure(String storedProcedureName, DataParameter... parameters)
			throws SQLException {
		SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(jdbcTemplate);
		simpleJdbcCall.withProcedureName(storedProcedureName);
		Map<String, Object> args = new HashMap<>();
		Map<String, DataParameter> parameterMap = new HashMap<>();
		List<ResultSetDataParameter> resultSetDataParameters = new LinkedList<>();
		if (parameters != null) {
			for (DataParameter dataParameter : parameters) {
				// In parameters only supply a value and are left out of parameterMap, so their
				// values are never overwritten after the call.
				if (dataParameter instanceof InDataParameter) {
					SqlParameter sqlParameter = new SqlParameter(dataParameter.getName(), dataParameter.getSqlType());
					simpleJdbcCall.addDeclaredParameter(sqlParameter);
					args.put(sqlParameter.getName(), dataParameter.getValue());
				} else if (dataParameter instanceof OutDataParameter) {
					SqlOutParameter sqlOutParameter = new SqlOutParameter(dataParameter.getName(),
							dataParameter.getSqlType());
					simpleJdbcCall.addDeclaredParameter(sqlOutParameter);
					parameterMap.put(sqlOutParameter.getName(), dataParameter);
				} else if (dataParameter instanceof InOutDataParameter) {
					SqlInOutParameter sqlInOutParameter = new SqlInOutParameter(dataParameter.getName(),
							dataParameter.getSqlType());
					simpleJdbcCall.addDeclaredParameter(sqlInOutParameter);
					args.put(sqlInOutParameter.getName(), dataParameter.getValue());
					parameterMap.put(sqlInOutParameter.getName(), dataParameter);
				} else if (dataParameter instanceof ResultSetDataParameter) {
					// Declared under the parameter's own name, so the result map holds the
					// extracted table under that same key.
					SqlReturnResultSet sqlReturnResultSet = new SqlReturnResultSet(dataParameter.getName(),
							dataRowResultSetExtractor);
					simpleJdbcCall.addDeclaredParameter(sqlReturnResultSet);
					resultSetDataParameters.add((ResultSetDataParameter) dataParameter);
					parameterMap.put(dataParameter.getName(), dataParameter);
				}
			}
		}
		// Result map keys are the declared parameter names, which is what the write-back and table
		// lookup below rely on.
		Map<String, Object> resultMap = simpleJdbcCall.execute(args);
		// copy returned out, in-out and result set values back into their parameters
		for (String key : parameterMap.keySet()) {
			parameterMap.get(key).setValue(resultMap.get(key));
		}
		List<DataTable> tables = new ArrayList<>();
		// Tables follow the order in which result set parameters were passed; for example, (in a,
		// result set "orders", out b, result set "items") yields [orders, items].
		for (ResultSetDataParameter resultSetDataParameter : resultSetDataParameters) {
			DataTable table = (DataTable) resultMap.get(resultSetDataParameter.getName());
			table.setTableName(resultSetDataParameter.getName());
			tables.add(table);
		}
		// Returns an empty array when no result set parameters were given, including when
		// parameters is null.
		return tables.toArray(new DataTable[tables.size()]);
	}

	public JdbcTemplate getPageJdbcTemplate() {
		return pageJdbcTemplate;
	}

	public NamedParameterJdbcTemplate getPageNamedParameterJdbcTemplate() {
		return pageNamedParameterJdbcTemplate;
	}

}

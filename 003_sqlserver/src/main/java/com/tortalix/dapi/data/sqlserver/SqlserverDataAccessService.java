/*
 * Runs SQL Server stored procedures through Spring's SimpleJdbcCall and maps the results back onto
 * the caller's DataParameter objects and DataTable results. The constructors also build a second
 * JdbcTemplate with a large fetch size, plus a named-parameter template that wraps it, and expose
 * both through getters. doExecuteStoredProcedure declares each parameter by its runtime kind and
 * executes the call. It then writes output values back into the passed parameter objects and
 * collects the result-set tables in the order their parameters were given.
 */
package com.tortalix.dapi.data.sqlserver;

import com.tortalix.dapi.data.core.AbstractDataAccessService;
import com.tortalix.dapi.data.entity.DataParameter;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.InDataParameter;
import com.tortalix.dapi.data.entity.InOutDataParameter;
import com.tortalix.dapi.data.entity.OutDataParameter;
import com.tortalix.dapi.data.entity.ResultSetDataParameter;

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

public class SqlserverDataAccessService extends AbstractDataAccessService {

	private JdbcTemplate pageJdbcTemplate;

	private NamedParameterJdbcTemplate pageNamedParameterJdbcTemplate;

	public SqlserverDataAccessService(String name, DataSource dataSource) {
		// Delegates with a maxRowNum of 0; the superclass decides what that value means.
		this(name, 0, dataSource);
	}

	public SqlserverDataAccessService(String name, int maxRowNum,
			DataSource dataSource) {
		super(name, maxRowNum, dataSource);

		this.pageJdbcTemplate = new JdbcTemplate(dataSource);
		// Lets the driver fetch up to 10000 rows per round trip for queries run through the page
		// templates.
		this.pageJdbcTemplate.setFetchSize(10000);
		// Wraps the same JdbcTemplate, so named-parameter queries share its fetch size.
		this.pageNamedParameterJdbcTemplate = new NamedParameterJdbcTemplate(
				this.pageJdbcTemplate);
	}

	@Override
	public DataTable[] doExecuteStoredProcedure(String storedProcedureName,
			DataParameter... parameters) throws SQLException {
		SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(jdbcTemplate);
		simpleJdbcCall.withProcedureName(storedProcedureName);

		Map<String, Object> args = new HashMap<String, Object>();
		Map<String, DataParameter> parameterMap = new HashMap<String, DataParameter>();
		List<ResultSetDataParameter> resultSetDataParameters = new LinkedList<ResultSetDataParameter>();
		if (parameters != null) {
			for (DataParameter dataParameter : parameters) {
				if (dataParameter instanceof InDataParameter) {
					SqlParameter sqlParameter = new SqlParameter(
							dataParameter.getName(),
							dataParameter.getSqlType());
					simpleJdbcCall.addDeclaredParameter(sqlParameter);

					// Input values go into args only, not parameterMap, so they are not
					// overwritten after the call.
					args.put(sqlParameter.getName(),
							dataParameter.getValue());
				} else if (dataParameter instanceof OutDataParameter) {
					// RETURN_VALUE is not declared as a parameter; it is only recorded, so it is
					// filled from whatever the result map holds under that key.
					if ("RETURN_VALUE".equals(dataParameter.getName())) {
						parameterMap.put("RETURN_VALUE", dataParameter);
					} else {
						SqlOutParameter sqlOutParameter = new SqlOutParameter(
								dataParameter.getName(),
								dataParameter.getSqlType());
						simpleJdbcCall.addDeclaredParameter(sqlOutParameter);
						parameterMap.put(sqlOutParameter.getName(),
								dataParameter);
					}
				} else if (dataParameter instanceof InOutDataParameter) {
					SqlInOutParameter sqlInOutParameter = new SqlInOutParameter(
							dataParameter.getName(),
							dataParameter.getSqlType());
					simpleJdbcCall.addDeclaredParameter(sqlInOutParameter);

					args.put(
							sqlInOutParameter.getName(),
							dataParameter.getValue());
					parameterMap.put(sqlInOutParameter.getName(),
							dataParameter);
				} else if (dataParameter instanceof ResultSetDataParameter) {
					// Each returned result set is converted by the inherited
					// dataRowResultSetExtractor.
					SqlReturnResultSet sqlReturnResultSet = new SqlReturnResultSet(
							dataParameter.getName(), dataRowResultSetExtractor);
					simpleJdbcCall.addDeclaredParameter(sqlReturnResultSet);

					resultSetDataParameters
							.add((ResultSetDataParameter) dataParameter);
					parameterMap.put(dataParameter.getName(), dataParameter);
				}
			}
		}

		// Asks Spring to capture the procedure's return value.
		simpleJdbcCall.setReturnValueRequired(true);

		Map<String, Object> resultMap = simpleJdbcCall.execute(args);

		// Every recorded out, in-out or result-set parameter is reassigned; a key absent from
		// resultMap leaves that parameter with null.
		for (String key : parameterMap.keySet()) {
			parameterMap.get(key).setValue(resultMap.get(key));
		}

		List<DataTable> tables = new ArrayList<DataTable>();
		for (ResultSetDataParameter resultSetDataParameter : resultSetDataParameters) {
			// The cast relies on the extractor producing a DataTable; the table takes its
			// parameter's name.
			DataTable table = (DataTable) resultMap.get(resultSetDataParameter
					.getName());
			table.setTableName(resultSetDataParameter.getName());
			tables.add(table);
		}

		// For example, passing one in, one out and two result-set parameters yields two tables, in
		// the order those result-set parameters were passed.
		return tables.toArray(new DataTable[tables.size()]);
	}

	public JdbcTemplate getPageJdbcTemplate() {
		return pageJdbcTemplate;
	}

	public NamedParameterJdbcTemplate getPageNamedParameterJdbcTemplate() {
		return pageNamedParameterJdbcTemplate;
	}

}

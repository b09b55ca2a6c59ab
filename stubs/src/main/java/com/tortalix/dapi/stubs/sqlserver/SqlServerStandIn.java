/*
 * Stand-in for a SQL Server database, for the tests of 003_sqlserver. SQL Server cannot run on
 * these machines, and SqlserverDataAccessService calls procedures with SimpleJdbcCall and
 * setReturnValueRequired(true), which works only where the database says it is "Microsoft SQL
 * Server" and lists @RETURN_VALUE among a procedure's parameters. Plain SQL is handed on to an
 * in-memory H2 database in MSSQLServer mode; procedures are Java functions that a test registers.
 */
package com.tortalix.dapi.stubs.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A DataSource on an in-memory H2 database whose metadata and procedure calls answer as SQL Server
 * does for the procedures registered here.
 */
public class SqlServerStandIn extends DriverManagerDataSource {

	/**
	 * A procedure's body: it reads the in values by parameter name (such as "@min"), puts the out
	 * values among them, may add result sets it queried from H2, and returns the return value.
	 */
	public interface Procedure {
		int execute(Connection connection, Map<String, Object> values, List<ResultSet> resultSets)
				throws SQLException;
	}

	private interface Answer {
		Object answer(Method method, Object[] args) throws Exception;
	}

	private static final Object HAND_ON = new Object();

	private static final Pattern CALL = Pattern.compile("\\{(\\? = )?call ([^(]+)\\(");

	private final Map<String, Procedure> procedures = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private final Map<String, String[]> declarations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public SqlServerStandIn(String databaseName) {
		super("jdbc:h2:mem:" + databaseName + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1");
	}

	/**
	 * Registers a procedure; each parameter is declared as "@name type", followed by " OUTPUT" for
	 * an output parameter, the type being a java.sql.JDBCType name such as integer or varchar.
	 */
	public void register(String name, Procedure body, String... parameters) {
		procedures.put(name, body);
		declarations.put(name, parameters);
	}

	@Override
	protected Connection getConnectionFromDriver(Properties properties) throws SQLException {
		Connection connection = super.getConnectionFromDriver(properties);
		return proxy(Connection.class, connection, (method, args) -> {
			if (method.getName().equals("getMetaData")) {
				return metaData(connection.getMetaData());
			}
			return method.getName().equals("prepareCall") ? call(connection, (String) args[0]) : HAND_ON;
		});
	}

	private DatabaseMetaData metaData(DatabaseMetaData h2MetaData) {
		return proxy(DatabaseMetaData.class, h2MetaData, (method, args) -> {
			switch (method.getName()) {
			case "getDatabaseProductName":
				return "Microsoft SQL Server";
			case "supportsCatalogsInProcedureCalls":
			case "supportsSchemasInProcedureCalls":
				return true;
			case "storesUpperCaseIdentifiers":
			case "storesLowerCaseIdentifiers":
				return false;
			case "getProcedures":
				SimpleResultSet procedureRows = rows("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME");
				if (procedures.containsKey((String) args[2])) {
					procedureRows.addRow(null, "dbo", args[2]);
				}
				return procedureRows;
			case "getProcedureColumns":
				SimpleResultSet columnRows = rows("COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "NULLABLE");
				if (declarations.containsKey((String) args[2])) {
					columnRows.addRow("@RETURN_VALUE", DatabaseMetaData.procedureColumnReturn, Types.INTEGER, "int",
							DatabaseMetaData.procedureNoNulls);
					for (String declaration : declarations.get((String) args[2])) {
						String[] words = declaration.split(" ");
						columnRows.addRow(words[0],
								words.length > 2 ? DatabaseMetaData.procedureColumnInOut : DatabaseMetaData.procedureColumnIn,
								JDBCType.valueOf(words[1].toUpperCase()).getVendorTypeNumber(), words[1],
								DatabaseMetaData.procedureNullable);
					}
				}
				return columnRows;
			default:
				return HAND_ON;
			}
		});
	}

	/**
	 * Metadata rows whose columns are the given names: text, or integers for those ending in TYPE
	 * or NULLABLE.
	 */
	private static SimpleResultSet rows(String... columns) {
		SimpleResultSet resultSet = new SimpleResultSet();
		for (String column : columns) {
			boolean number = column.endsWith("_TYPE") || column.equals("NULLABLE");
			resultSet.addColumn(column, number ? Types.INTEGER : Types.VARCHAR, 0, 0);
		}
		return resultSet;
	}

	/**
	 * A call "{? = call name(?, ...)}" or "{call name(?, ...)}": values are set by index, the
	 * return value first where it is asked for, then the parameters in their registered order.
	 */
	private CallableStatement call(Connection connection, String sql) throws SQLException {
		Matcher matcher = CALL.matcher(sql);
		if (!matcher.find() || !procedures.containsKey(matcher.group(2).trim())) {
			throw new SQLException("Could not find stored procedure in call " + sql);
		}
		String name = matcher.group(2).trim();
		int firstIndex = matcher.group(1) == null ? 1 : 2;
		Map<Integer, Object> values = new HashMap<>();
		List<ResultSet> resultSets = new ArrayList<>();
		int[] current = { 0 };
		return proxy(CallableStatement.class, null, (method, args) -> {
			switch (method.getName()) {
			case "setObject":
			case "setNull":
			case "setString":
				// Only setObject, setNull and setString are accepted; any other setter throws
				// SQLFeatureNotSupportedException here, while a real SQL Server driver accepts
				// setInt and the like.
				values.put((Integer) args[0], method.getName().equals("setNull") ? null : args[1]);
				return null;
			// registerOutParameter is ignored, so getObject answers for any index, unlike a real
			// driver, which throws for a parameter not registered as output.
			case "registerOutParameter":
			case "close":
				return null;
			case "execute":
				String[] parameters = declarations.get(name);
				Map<String, Object> byName = new HashMap<>();
				for (int i = 0; i < parameters.length; i++) {
					byName.put(parameters[i].split(" ")[0], values.get(firstIndex + i));
				}
				int returnValue = procedures.get(name).execute(connection, byName, resultSets);
				for (int i = 0; i < parameters.length; i++) {
					values.put(firstIndex + i, byName.get(parameters[i].split(" ")[0]));
				}
				if (firstIndex == 2) {
					values.put(1, returnValue);
				}
				return !resultSets.isEmpty();
			case "getResultSet":
				return current[0] < resultSets.size() ? resultSets.get(current[0]) : null;
			case "getMoreResults":
				return ++current[0] < resultSets.size();
			case "getUpdateCount":
				return -1;
			case "getObject":
				return values.get(args[0]);
			default:
				return HAND_ON;
			}
		});
	}

	/**
	 * A proxy of the type whose answer comes first; what it does not answer is handed on to the
	 * target, or refused where there is none.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Object target, Answer answer) {
		return (T) Proxy.newProxyInstance(SqlServerStandIn.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					Object result = answer.answer(method, args);
					if (result != HAND_ON) {
						return result;
					}
					if (target == null) {
						throw new SQLFeatureNotSupportedException(method.getName());
					}
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

}

/*
 * Checks SqlserverDataAccessService against SqlServerStandIn, where plain SQL runs on in-memory H2
 * and dapi_proc is a Java function registered once for the class. The tests cover page totals and
 * the more-rows flag, the return of result sets, out values and the return value into the
 * builder's parameters, and the mapping of the first result set to beans.
 */
package com.tortalix.dapi.data.sqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortalix.dapi.data.entity.DataParameterBuilder;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.InOutDataParameter;
import com.tortalix.dapi.data.entity.OutDataParameter;
import com.tortalix.dapi.data.entity.ResultSetDataParameter;
import com.tortalix.dapi.stubs.sqlserver.SqlServerStandIn;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SqlserverDataAccessService's own jobs on the SQL Server stand-in of stubs/.
 */
public class SqlserverDataAccessServiceTest {

	/**
	 * Static, so the class-wide setup and every test share one H2 database, which
	 * DB_CLOSE_DELAY=-1 keeps alive between connections.
	 */
	private static SqlServerStandIn database = new SqlServerStandIn("sqlserver");

	private static SqlserverDataAccessService service = new SqlserverDataAccessService("sqlserver", database);

	/**
	 * Bean target for the mapping test, which expects the user_name column to fill userName.
	 */
	public static class User {
		private String userName;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	@BeforeClass
	public static void createData() {
		service.executeSql("create table dapi_user (id int primary key, user_name varchar(50))");
		service.executeSql("insert into dapi_user values (1, 'ann'), (2, 'bob'), (3, 'cid'), (4, 'dan')");
		// The two queries run in order, and the assertions show that the first result set goes to
		// the first ResultSetDataParameter added and the second to the next.
		database.register("dapi_proc", (connection, values, resultSets) -> {
			String[] queries = { "select id, user_name from dapi_user where id >= ? order by id",
					"select user_name as name from dapi_user where id < ? order by id" };
			for (String query : queries) {
				PreparedStatement statement = connection.prepareStatement(query);
				statement.setObject(1, values.get("@min"));
				resultSets.add(statement.executeQuery());
			}
			// With @min 3 this gives @count 2; the cast needs @min to arrive as an Integer.
			values.put("@count", 5 - (Integer) values.get("@min"));
			values.put("@name", values.get("@name") + "!");
			// Comes back as the value of the RETURN_VALUE parameter.
			return 7;
		}, "@min integer", "@count integer OUTPUT", "@name varchar OUTPUT");
	}

	@Test
	public void querySqlInPageReturnsThePage() throws Exception {
		// The expected values hold only if the trailing 0 binds the placeholder and the page skips
		// one row and takes two. All four ids then count toward the total, the page holds ids 2
		// and 3, and id 4 left over sets hasMoreRow.
		DataTable table = service.querySqlInPage("select id from dapi_user where id > ? order by id", 1, 2, 0);
		assertEquals(4, table.getTotalRowNum());
		assertEquals(2, table.getDataRows().size());
		assertEquals(2, table.getDataRows().get(0).get("id"));
		assertTrue(table.isHasMoreRow());
	}

	@Test
	public void executeStoredProcedureFillsParametersTablesAndReturnValue() throws Exception {
		DataParameterBuilder builder = new DataParameterBuilder();
		builder.addInDataParameter("min", Types.INTEGER, 3);
		OutDataParameter count = builder.addOutDataParameter("count", Types.INTEGER);
		InOutDataParameter name = builder.addInOutDataParameter("name", Types.VARCHAR, "hi");
		ResultSetDataParameter upper = builder.addResultSetDataParameter("upper");
		builder.addResultSetDataParameter("lower");
		OutDataParameter returnValue = builder.addOutDataParameter("RETURN_VALUE", Types.INTEGER);
		// With min 3, the first query yields cid and dan and the second yields ann and bob; the
		// names here lack the @ that the declarations use.
		DataTable[] tables = service.executeStoredProcedure("dapi_proc", builder.getDataParameters());
		assertEquals(2, tables.length);
		assertEquals("upper", tables[0].getTableName());
		assertEquals("dan", tables[0].getDataRows().get(1).get("user_name"));
		assertEquals("lower", tables[1].getTableName());
		assertEquals("bob", tables[1].getDataRows().get(1).get("name"));
		assertSame(tables[0], upper.getValue());
		assertEquals(2, count.getValue());
		assertEquals("hi!", name.getValue());
		assertEquals(7, returnValue.getValue());
	}

	@Test
	public void executeStoredProcedureForBeanMapsFirstResultSet() throws Exception {
		DataParameterBuilder builder = new DataParameterBuilder();
		builder.addInDataParameter("min", Types.INTEGER, 2);
		builder.addInOutDataParameter("name", Types.VARCHAR, "hi");
		// With min 2, the first result set holds bob, cid and dan; the second set and the unset
		// count are not checked.
		List<User> users = service.executeStoredProcedureForBean("dapi_proc", User.class, builder.getDataParameters());
		assertEquals(3, users.size());
		assertEquals("bob", users.get(0).getUserName());
	}

}

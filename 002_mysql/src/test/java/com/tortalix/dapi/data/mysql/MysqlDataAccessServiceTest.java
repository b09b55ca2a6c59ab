package com.tortalix.dapi.data.mysql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dianping.cat.message.Message;
import com.dianping.cat.message.context.TraceContextHelper;
import com.tortalix.dapi.data.api.IDataAccessService;
import com.tortalix.dapi.data.core.DataAccessServiceContext;
import com.tortalix.dapi.data.entity.DataParameterBuilder;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.InOutDataParameter;
import com.tortalix.dapi.data.entity.OutDataParameter;
import com.tortalix.dapi.data.entity.ResultSetDataParameter;
import com.tortalix.dapi.data.exception.QueryDataException;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.IllegalTransactionStateException;

/**
 * Runs the jobs of MysqlDataAccessService on the local MariaDB server, through a Spring context
 * as a caller builds it.
 */
public class MysqlDataAccessServiceTest {

	private static AnnotationConfigApplicationContext applicationContext;

	private static DataSource dataSource;

	private static IDataAccessService service;

	public static class User {
		private int id;
		private String userName;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	@BeforeClass
	public static void startContext() {
		// nullCatalogMeansCurrent=true makes the driver's metadata lookups with no catalog search
		// only the current database, here test.
		dataSource = new DriverManagerDataSource(
				System.getProperty("jdbc.url", "jdbc:mysql://127.0.0.1:3306/test?nullCatalogMeansCurrent=true"),
				System.getProperty("jdbc.user", "root"), System.getProperty("jdbc.password", ""));
		applicationContext = new AnnotationConfigApplicationContext();
		applicationContext.register(DataAccessServiceContext.class);
		// The bean name "mysqlService" differs from the service name "mysql"; lookups go by the
		// service name, as contextFindsServicesByName checks.
		applicationContext.registerBean("mysqlService", MysqlDataAccessService.class,
				() -> new MysqlDataAccessService("mysql", dataSource));
		applicationContext.refresh();
		service = applicationContext.getBean(DataAccessServiceContext.class).getDataAccessService("mysql");
		// The procedure is made once per class; MySQL accepts it before dapi_user exists, because
		// tables in a procedure body are resolved only when it runs.
		service.executeSql("drop procedure if exists dapi_proc");
		service.executeSql("create procedure dapi_proc(in p_min int, out p_count int, inout p_name varchar(50))"
				+ " begin"
				+ " select count(*) into p_count from dapi_user where id >= p_min;"
				+ " set p_name = concat(p_name, '!');"
				+ " select id, user_name from dapi_user where id >= p_min order by id;"
				+ " select user_name as name from dapi_user where id < p_min order by id;"
				+ " end");
	}

	@AfterClass
	public static void closeContext() {
		applicationContext.close();
	}

	@Before
	public void createUsers() {
		// Tests delete, update and insert rows, so each test starts again from the same four rows,
		// ids 1 to 4.
		service.executeSql("drop table if exists dapi_user");
		service.executeSql("create table dapi_user (id int primary key, user_name varchar(50))");
		service.executeSql("insert into dapi_user values (1, 'ann'), (2, 'bob'), (3, 'cid'), (4, 'dan')");
	}

	@Test
	public void querySqlReturnsColumnsAndRowsByLabel() throws Exception {
		// id > 1 leaves ids 2, 3 and 4; columns are named by their label, so the first is "pid",
		// not "id".
		DataTable table = service.querySql("select id as pid, user_name from dapi_user where id > ? order by id", 1);
		assertEquals("pid", table.getDataColumns().get(0).getName());
		assertEquals("INT", table.getDataColumns().get(0).getType());
		assertEquals(3, table.getTotalRowNum());
		assertEquals(3, table.getDataRows().size());
		assertEquals(2, table.getDataRows().get(0).get("pid"));
		assertEquals("dan", table.getDataRows().get(2).get("user_name"));
	}

	@Test
	public void querySqlThrowsOnlyPastMaxRowNum() throws Exception {
		// Not a bean of the context, so it never shows in getAllDataAccessServices. Exactly four
		// rows pass the cap of 4; a fifth makes querySql throw.
		MysqlDataAccessService capped = new MysqlDataAccessService("capped", 4, dataSource);
		assertEquals(4, capped.querySql("select * from dapi_user").getDataRows().size());
		capped.executeSql("insert into dapi_user values (5, 'eve')");
		try {
			capped.querySql("select * from dapi_user");
			fail("five rows passed a cap of four");
		} catch (QueryDataException e) {
			assertEquals("数据返回行数超过4条!", e.getMessage());
		}
	}

	@Test
	public void querySqlInPageReturnsThePage() throws Exception {
		// Read as offset 1, page size 2, then 0 for the placeholder: all four rows match, ids 2
		// and 3 come back, and id 4 remains.
		DataTable table = service.querySqlInPage("select id from dapi_user where id > ? order by id", 1, 2, 0);
		assertEquals(4, table.getTotalRowNum());
		assertEquals(2, table.getDataRows().size());
		assertEquals(2, table.getDataRows().get(0).get("id"));
		assertTrue(table.isHasMoreRow());
		// Offset 2 of four rows takes ids 3 and 4, the last two, so no rows remain.
		assertFalse(service.querySqlInPage("select id from dapi_user", 2, 2).isHasMoreRow());
	}

	@Test
	public void querySqlUsingParamBindsNames() {
		DataTable table = service.querySqlUsingParam("select user_name from dapi_user where id >= :min order by id",
				Collections.singletonMap("min", 3));
		assertEquals(2, table.getTotalRowNum());
		assertEquals("cid", table.getDataRows().get(0).get("user_name"));
	}

	@Test
	public void querySqlUsingParamInPageReturnsThePage() throws Exception {
		// id >= 2 gives ids 2, 3 and 4; offset 1 with page size 1 returns id 3 and leaves id 4.
		DataTable table = service.querySqlUsingParamInPage("select id from dapi_user where id >= :min order by id",
				1, 1, Collections.singletonMap("min", 2));
		assertEquals(3, table.getTotalRowNum());
		assertEquals(1, table.getDataRows().size());
		assertEquals(3, table.getDataRows().get(0).get("id"));
		assertTrue(table.isHasMoreRow());
	}

	@Test
	public void beanQueriesMapColumnsOntoProperties() {
		// Columns map onto properties by name, user_name onto userName; id > 2 gives cid and dan.
		List<User> users = service.querySqlForBean("select * from dapi_user where id > ? order by id", User.class, 2);
		assertEquals(2, users.size());
		assertEquals("cid", users.get(0).getUserName());
		users = service.querySqlUsingParamForBean("select * from dapi_user where id < :max order by id", User.class,
				Collections.singletonMap("max", 3));
		assertEquals(2, users.size());
		assertEquals(2, users.get(1).getId());
	}

	@Test
	public void updatesReturnRowsChanged() {
		// Each call returns the rows changed: ids 3 and 4 are updated, then ids 1 to 3 are
		// deleted.
		assertEquals(2, service.executeSql("update dapi_user set user_name = ? where id > ?", "x", 2));
		assertEquals(3, service.executeSqlUsingParam("delete from dapi_user where id < :max",
				Collections.singletonMap("max", 4)));
	}

	@Test
	public void threadTransactionsCommitAndRollBack() throws Exception {
		// Commit and rollback with no open transaction are expected not to throw.
		service.commitThreadLocalTransaction();
		service.rollbackThreadLocalTransaction();
		service.beginThreadLocalTransaction();
		service.executeSql("delete from dapi_user where id = 1");
		service.rollbackThreadLocalTransaction();
		service.beginThreadLocalTransaction();
		service.executeSql("delete from dapi_user where id = 2");
		service.commitThreadLocalTransaction();
		// A rollback after the commit must not undo it: only id 2 is gone, leaving ids 1, 3 and 4.
		service.rollbackThreadLocalTransaction();
		DataTable table = service.querySql("select id from dapi_user order by id");
		assertEquals(3, table.getTotalRowNum());
		assertEquals(1, table.getDataRows().get(0).get("id"));
		assertEquals(3, table.getDataRows().get(1).get("id"));
	}

	@Test
	public void secondBeginKeepsTheOpenTransaction() throws Exception {
		service.beginThreadLocalTransaction();
		service.executeSql("delete from dapi_user where id = 1");
		try {
			// A second begin must throw and leave the first transaction open; rolling that back in
			// the catch restores id 1, so four rows remain.
			service.beginThreadLocalTransaction();
			fail("a second begin replaced the open transaction");
		} catch (IllegalTransactionStateException e) {
			service.rollbackThreadLocalTransaction();
		}
		assertEquals(4, service.querySql("select id from dapi_user").getTotalRowNum());
	}

	@Test
	public void executeStoredProcedureFillsParametersAndTables() throws Exception {
		DataParameterBuilder builder = new DataParameterBuilder();
		// With p_min 3, p_count becomes 2 (ids 3 and 4) and p_name "hi" becomes "hi!".
		builder.addInDataParameter("p_min", Types.INTEGER, 3);
		OutDataParameter count = builder.addOutDataParameter("p_count", Types.INTEGER);
		InOutDataParameter name = builder.addInOutDataParameter("p_name", Types.VARCHAR, "hi");
		// Result set parameters name the tables in the order the procedure returns them: upper
		// holds ids 3 and 4, lower holds ann and bob.
		ResultSetDataParameter upper = builder.addResultSetDataParameter("upper");
		builder.addResultSetDataParameter("lower");
		DataTable[] tables = service.executeStoredProcedure("dapi_proc", builder.getDataParameters());
		assertEquals(2, tables.length);
		assertEquals("upper", tables[0].getTableName());
		assertEquals(2, tables[0].getTotalRowNum());
		assertEquals("dan", tables[0].getDataRows().get(1).get("user_name"));
		assertEquals("lower", tables[1].getTableName());
		assertEquals("bob", tables[1].getDataRows().get(1).get("name"));
		assertSame(tables[0], upper.getValue());
		assertEquals(2, count.getValue());
		assertEquals("hi!", name.getValue());
	}

	@Test
	public void executeStoredProcedureForBeanMapsFirstResultSet() throws Exception {
		DataParameterBuilder builder = new DataParameterBuilder();
		// p_count is not supplied here, yet the call is expected to succeed; only the first result
		// set, ids 2 to 4, becomes beans.
		builder.addInDataParameter("p_min", Types.INTEGER, 2);
		builder.addInOutDataParameter("p_name", Types.VARCHAR, "hi");
		List<User> users = service.executeStoredProcedureForBean("dapi_proc", User.class,
				builder.getDataParameters());
		assertEquals(3, users.size());
		assertEquals("bob", users.get(0).getUserName());
		assertEquals(4, users.get(2).getId());
	}

	@Test
	public void contextFindsServicesByName() {
		DataAccessServiceContext context = applicationContext.getBean(DataAccessServiceContext.class);
		assertArrayEquals(new IDataAccessService[] { service }, context.getAllDataAccessServices());
		// Only the one service bean is listed; "mysqlService" is a bean name, not a service name,
		// so the lookup finds nothing.
		assertNull(context.getDataAccessService("mysqlService"));
	}

	@Test
	public void monitoringRecordsSuccessAndFailure() throws Exception {
		service.querySql("select id from dapi_user");
		// The thread's trace message records each call: its type and status for a query, and the
		// procedure name and failure for a call that throws.
		Message message = TraceContextHelper.threadLocal().getMessageTree().getMessage();
		assertEquals("DB.QUERYSQL", message.getType());
		assertEquals(Message.SUCCESS, message.getStatus());
		try {
			service.executeStoredProcedure("dapi_no_such_proc");
			fail("an unknown procedure was called");
		} catch (RuntimeException e) {
			message = TraceContextHelper.threadLocal().getMessageTree().getMessage();
			assertEquals("DB.PROCEDURE", message.getType());
			assertEquals("dapi_no_such_proc", message.getName());
			assertFalse(message.isSuccess());
		}
	}

}

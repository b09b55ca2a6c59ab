/*
 * Registers a MysqlDataAccessService in a Spring context and fetches it back by name through
 * DataAccessServiceContext. It then recreates a four-row table and a procedure, and prints a plain
 * query, a paged query and a procedure call. Dropping both objects first lets the example run
 * again on the same database.
 */
package com.tortalix.dapi.example;

import com.tortalix.dapi.data.api.IDataAccessService;
import com.tortalix.dapi.data.core.DataAccessServiceContext;
import com.tortalix.dapi.data.entity.DataParameterBuilder;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.OutDataParameter;
import com.tortalix.dapi.data.mysql.MysqlDataAccessService;

import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例: 在Spring容器中注册MysqlDataAccessService, 按名称取出后查询、分页查询并调用存储过程
 * 
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // Each setting falls back to a local default when its system property is unset.
    DataSource dataSource = new DriverManagerDataSource(
        System.getProperty("jdbc.url", "jdbc:mysql://127.0.0.1:3306/test?nullCatalogMeansCurrent=true"),
        System.getProperty("jdbc.user", "root"), System.getProperty("jdbc.password", ""));
    try (AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext()) {
      applicationContext.register(DataAccessServiceContext.class);
      // The constructor's "mysql" is the same name that getDataAccessService requests below.
      applicationContext.registerBean(MysqlDataAccessService.class, () -> new MysqlDataAccessService("mysql", dataSource));
      // The registrations take effect only once refresh runs, and the try block closes the context
      // at its end.
      applicationContext.refresh();
      IDataAccessService service =
          applicationContext.getBean(DataAccessServiceContext.class).getDataAccessService("mysql");

      service.executeSql("drop table if exists example_city");
      service.executeSql("create table example_city (id int primary key, name varchar(50))");
      // The four placeholders take the four city names in order.
      service.executeSql("insert into example_city values (1, ?), (2, ?), (3, ?), (4, ?)",
          "Beijing", "Shanghai", "Shenzhen", "Hangzhou");
      service.executeSql("drop procedure if exists example_city_count");
      // The procedure sets p_count first and then returns the names ordered by id as its only
      // result set, which binds to the "cities" parameter.
      service.executeSql("create procedure example_city_count(out p_count int)"
          + " begin select count(*) into p_count from example_city; select name from example_city order by id; end");

      // Ids 2 to 4 pass the filter, so three rows print.
      DataTable table = service.querySql("select id, name from example_city where id > ?", 1);
      System.out.println("querySql: " + table.getDataRows());

      table = service.querySqlInPage("select id, name from example_city order by id", 1, 2);
      System.out.println("querySqlInPage: " + table.getDataRows() + ", totalRowNum " + table.getTotalRowNum()
          + ", hasMoreRow " + table.isHasMoreRow());

      DataParameterBuilder builder = new DataParameterBuilder();
      OutDataParameter count = builder.addOutDataParameter("p_count", Types.INTEGER);
      builder.addResultSetDataParameter("cities");
      // After the call, count holds 4 and tables[0] is the cities table with four rows.
      DataTable[] tables = service.executeStoredProcedure("example_city_count", builder.getDataParameters());
      System.out.println("executeStoredProcedure: p_count " + count.getValue() + ", "
          + tables[0].getTableName() + " " + tables[0].getDataRows());
    }
  }

}

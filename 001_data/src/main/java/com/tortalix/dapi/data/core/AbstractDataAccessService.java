/*
 * Implements the data access service over one DataSource: positional-parameter SQL goes through a
 * JdbcTemplate, named-parameter SQL through a NamedParameterJdbcTemplate, and thread transactions
 * through a DataSourceTransactionManager, all built in the constructor from that same source.
 * Unpaged DataTable queries share one row-capped extractor, while paged queries build a fresh page
 * extractor and run on templates that subclasses supply, along with the stored-procedure execution
 * itself. Query, paged and stored-procedure calls are wrapped in a Cat transaction that records
 * success or the exception and is completed in every case. The open thread transaction lives in a
 * static ThreadLocal, so begin must come before commit or rollback on the same thread, and either
 * of those clears it.
 */
package com.tortalix.dapi.data.core;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.tortalix.dapi.data.api.IDataAccessService;
import com.tortalix.dapi.data.entity.DataParameter;
import com.tortalix.dapi.data.entity.DataTable;
import com.tortalix.dapi.data.entity.InDataParameter;
import com.tortalix.dapi.data.entity.InOutDataParameter;
import com.tortalix.dapi.data.resultset.extractor.DataRowPageResultSetExtractor;
import com.tortalix.dapi.data.resultset.extractor.DataRowResultSetExtractor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 数据访问抽象类
 * 
 */
public abstract class AbstractDataAccessService implements IDataAccessService {

  /**
   * Static, so the slot is shared by every instance of every subclass: after begin on one service,
   * a begin on any other service in the same thread is refused until commit or rollback; null
   * means nothing open.
   */
  protected static ThreadLocal<TransactionStatus> localTransactionStatus =
      new ThreadLocal<TransactionStatus>();
  /**
   * Spring's default definition, with propagation REQUIRED and the database's default isolation
   * level.
   */
  protected static TransactionDefinition defaultTransactionDefinition =
      new DefaultTransactionDefinition();

  /**
   * Built once in the constructor and reused by querySql and querySqlUsingParam; it holds only its
   * row limit, so sharing it across threads adds no per-call state.
   */
  protected final DataRowResultSetExtractor dataRowResultSetExtractor;
 

  /**
   * Built over the constructor's DataSource, which is also the transaction manager's, so
   * statements run on a thread inside a thread transaction use that transaction's connection.
   */
  protected JdbcTemplate jdbcTemplate;
  protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  
  /**
   * Used only by the thread-transaction methods and exposed through getTransactionManager.
   */
  protected PlatformTransactionManager transactionManager;

  private String name;

  /**
   * 数据访问对象构造方法
   * 
   * @param name
   *            数据访问对象的名称
   * @param dataSource
   *            数据源对象
   */
  public AbstractDataAccessService(String name, DataSource dataSource) {
    // A cap of 0 sends the other constructor to its default branch, giving
    // DataRowResultSetExtractor.DEFAULT_MAX_ROWNUM (10000).
    this(name, 0, dataSource);
  }

  /**
   * 数据访问对象构造方法, 支持设置返回结果的最大行数
   * 
   * @param name
   *            数据访问对象的名称
   * @param maxRownum
   *            数据访问返回结果的最大行数
   * @param dataSource
   *            数据源对象
   */
  public AbstractDataAccessService(String name, int maxRownum, DataSource dataSource) {
    this.name = name;
    jdbcTemplate = new JdbcTemplate(dataSource);
    namedParameterJdbcTemplate = new  NamedParameterJdbcTemplate(dataSource);
    transactionManager = new DataSourceTransactionManager(dataSource);
    
    // Only a positive value sets a custom cap; 0 or a negative value such as -5 falls back to the
    // default of 10000.
    if (maxRownum > 0) {
      this.dataRowResultSetExtractor = new DataRowResultSetExtractor(maxRownum);
    } else {
      this.dataRowResultSetExtractor = new DataRowResultSetExtractor();
    }
  }

  /**
   * 执行存储过程
   * 
   * @param storedProcedureName
   *            存储过程
   * @param parameters
   *            参数
   * @return DataTable数组
   */
  public abstract DataTable[] doExecuteStoredProcedure(String storedProcedureName,
      DataParameter... parameters) throws SQLException;

  @Override
  public String getName() {
    return this.name;
  }

  /**
   * DataAccessServiceContext keys its map by the name it reads at startup, so a later rename does
   * not change the key under which this service is found.
   */
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public DataTable querySqlInPage(String sql, long startIndex, int length, Object... parameters)
      throws Exception {
    // The SQL text is the Cat transaction name under type DB.QUERYSQL; the catch records the
    // exception, rethrows it, and the finally completes the transaction either way.
    Transaction logTransaction = Cat.newTransaction("DB.QUERYSQL", sql);
    try { 
      // Created per call because it holds this call's page bounds; e.g. startIndex 20 and length
      // 10 keep the zero-based rows 20 to 29.
      DataRowPageResultSetExtractor dataRowPageResultSetExtractor = new DataRowPageResultSetExtractor(startIndex, length);
      // The page extractor reads the whole result to count it, so paging limits the rows kept, not
      // the rows fetched.
      DataTable table = getPageJdbcTemplate().query(sql, parameters, dataRowPageResultSetExtractor);
      logTransaction.setStatus(Message.SUCCESS);
      return table;
    } catch (Exception e) {
      logTransaction.setStatus(e);
      throw e;
    } finally {
      logTransaction.complete();
    }
  }

  @Override
  public DataTable querySql(String sql, Object... parameters) throws Exception {
    Transaction logTransaction = Cat.newTransaction("DB.QUERYSQL", sql);
    try { 
      // Unpaged queries go through the capped extractor, so a result past the row limit throws
      // instead of returning.
      DataTable table = jdbcTemplate.query(sql, parameters, dataRowResultSetExtractor);
      logTransaction.setStatus(Message.SUCCESS);
      return table;
    } catch (Exception e) {
      logTransaction.setStatus(e);
      throw e;
    } finally {
      logTransaction.complete();
    }
  }

  @Override
  public DataTable querySqlUsingParam(String sql, Map<String, ?> parameters) {
    // Named placeholders are filled from the map; the same capped extractor applies, but no Cat
    // transaction is recorded here.
    return namedParameterJdbcTemplate.query(sql, parameters, dataRowResultSetExtractor);
  }
  
  @Override
  public DataTable querySqlUsingParamInPage(String sql, long startIndex, int length, Map<String, ?> parameters) throws Exception {
    Transaction logTransaction = Cat.newTransaction("DB.QUERYSQL", sql);
    try { 
      DataRowPageResultSetExtractor dataRowPageResultSetExtractor = new DataRowPageResultSetExtractor(startIndex, length);
      DataTable table = getPageNamedParameterJdbcTemplate().query(sql, parameters, dataRowPageResultSetExtractor);
      logTransaction.setStatus(Message.SUCCESS);
      return table;
    } catch (Exception e) {
      logTransaction.setStatus(e);
      throw e;
    } finally {
      logTransaction.complete();
    }
  }

  @Override
  public <T> List<T> querySqlForBean(String sql, Class<T> objectClass, Object... parameters) {
    // Columns are matched to bean properties by name; no DataTable extractor is involved, so the
    // row cap does not apply.
    return jdbcTemplate.query(sql, new BeanPropertyRowMapper<T>(objectClass), parameters);
  }

  @Override
  public <T> List<T> querySqlUsingParamForBean(String sql, Class<T> objectClass, Map<String, ?> paramMap) {
    return namedParameterJdbcTemplate.query(sql, paramMap, new BeanPropertyRowMapper<T>(objectClass));
  }
  
  @Override
  public int executeSql(String sql, Object... parameters) {
    // Returns the affected row count that the JDBC update reports.
    return jdbcTemplate.update(sql, parameters);
  }
  
  @Override
  public int executeSqlUsingParam(String sql, Map<String, ?> parameters) {
    return namedParameterJdbcTemplate.update(sql, parameters);
  }

  public PlatformTransactionManager getTransactionManager() {
    return transactionManager;
  }

  @Override
  public void beginThreadLocalTransaction() {
    // One open transaction per thread: a second begin before commit or rollback is refused, as it
    // would overwrite the first and leave it never ended.
    if (localTransactionStatus.get() != null) {
      throw new IllegalTransactionStateException("本线程已有未提交的事务!");
    }
    // Starts a transaction, or joins one this manager already has bound to the thread, and keeps
    // its connection bound to the thread until commit or rollback.
    TransactionStatus transactionStatus =
        transactionManager.getTransaction(defaultTransactionDefinition);
    // Only this thread can see the status, so commit or rollback must be called from the thread
    // that began it.
    localTransactionStatus.set(transactionStatus);
  }

  @Override
  public void commitThreadLocalTransaction() {
    TransactionStatus transactionStatus = localTransactionStatus.get();
    try {
      if (transactionStatus != null) {
        // A commit failure propagates after the finally block has cleared the slot.
        transactionManager.commit(transactionStatus);
      }
    } finally {
      // Cleared even when nothing was open or the commit failed, so a stray commit is a no-op and
      // later calls on this thread start fresh.
      localTransactionStatus.set(null);
    }
  }

  @Override
  public void rollbackThreadLocalTransaction() {
    TransactionStatus transactionStatus = localTransactionStatus.get();
    try {
      if (transactionStatus != null) {
        transactionManager.rollback(transactionStatus);
      }
    } finally {
      // Cleared as in commit, so a later begin on this thread is allowed even if the rollback
      // threw.
      localTransactionStatus.set(null);
    }
  }

  @Override
  public DataTable[] executeStoredProcedure(String storedProcedureName, DataParameter... parameters)
      throws SQLException {
    // Logged under type DB.PROCEDURE with the procedure name; success or the exception is
    // recorded, and the transaction is completed in the finally.
    Transaction logTransaction = Cat.newTransaction("DB.PROCEDURE", storedProcedureName);
    try { 
      // The subclass performs the actual call; this method only adds the monitoring around it.
      DataTable[] tables = doExecuteStoredProcedure(storedProcedureName, parameters);
      logTransaction.setStatus(Message.SUCCESS);
      return tables;
    } catch (Exception e) {
      logTransaction.setStatus(e);
      throw e;
    } finally {
      logTransaction.complete();
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> List<T> executeStoredProcedureForBean(String storedProcedureName, Class<T> objectClass,
      DataParameter... parameters) throws SQLException {
    // The procedure's parameters are read from the database's metadata, so the In and InOut values
    // go in by name; the first result set is mapped as querySqlForBean maps its rows.
    Map<String, Object> args = new HashMap<String, Object>();
    // An explicit null array is treated as no arguments.
    if (parameters != null) {
      for (DataParameter dataParameter : parameters) {
        // Any other kind of DataParameter, such as the out or result-set parameters built by
        // DataParameterBuilder, is left out of the call's inputs.
        if (dataParameter instanceof InDataParameter || dataParameter instanceof InOutDataParameter) {
          // A HashMap keyed by name, so with two parameters of the same name the later value wins.
          args.put(dataParameter.getName(), dataParameter.getValue());
        }
      }
    }
    SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(jdbcTemplate).withProcedureName(storedProcedureName)
        .returningResultSet("beans", new BeanPropertyRowMapper<T>(objectClass));
    // Only the list mapped under "beans" is returned; any out-parameter values in the call's
    // result map are dropped.
    return (List<T>) simpleJdbcCall.execute(args).get("beans");
  }
  
  /**
   * Supplied by subclasses and used only by querySqlInPage.
   */
  public abstract JdbcTemplate getPageJdbcTemplate();
  
  /**
   * Supplied by subclasses and used only by querySqlUsingParamInPage.
   */
  public abstract NamedParameterJdbcTemplate getPageNamedParameterJdbcTemplate();

}

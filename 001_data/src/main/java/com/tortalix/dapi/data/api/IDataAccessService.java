package com.tortalix.dapi.data.api;

import com.tortalix.dapi.data.entity.DataParameter;
import com.tortalix.dapi.data.entity.DataTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 数据访问接口
 * 
 */
public interface IDataAccessService {

  /**
   * 获取数据访问对象的名称
   * @return
   */
  public String getName();

  /**
   * 执行SQL查询，返回DataTable对象
   * 
   * @param sql
   *            SQL查询语句
   * @param parameters
   *            绑定变量
   * @return
   */
  public DataTable querySql(String sql, Object... parameters) throws Exception;

  /**
   * SQL分页查询, 返回DataTable对象
   * 
   * @param sql
   *            SQL查询语句
   * @param startIndex
   *            分页起始行号
   * @param length
   *            分页查询显示行数
   * @param parameters
   *            绑定变量
   * @return
   */
  public DataTable querySqlInPage(String sql, long startIndex, int length,
      Object... parameters) throws Exception;

  /**
   * 执行SQL查询，返回DataTable对象
   * 
   * @param sql
   *            SQL查询语句
   * @param parameters
   *            绑定变量
   * @return
   */
  public DataTable querySqlUsingParam(String sql, Map<String, ?> parameters);

  /**
   * SQL分页查询, 返回DataTable对象
   * 
   * @param sql
   *            SQL查询语句
   * @param startIndex
   *            分页起始行号
   * @param length
   *            分页查询显示行数
   * @param parameters
   *            绑定变量
   * @return
   */
  public DataTable querySqlUsingParamInPage(String sql, long startIndex,
      int length, Map<String, ?> parameters) throws Exception;

  /**
   * 执行存储过程
   * 
   * @param storedProcedureName
   *            存储过程名称
   * @param parameters
   *            绑定变量
   * @return 返回DataTable数组
   */
  public DataTable[] executeStoredProcedure(String storedProcedureName,
      DataParameter... parameters) throws SQLException;


  /**
   * 执行SQL查询，返回List<T>对象
   * 
   * @param pojoSql
   *            SQL查询语句
   * @param sqlParamerers
   *            参数
   * @return List<T>对象
   */
  public <T> List<T> querySqlForBean(String pojoSql, Class<T> objectClass,
      Object... sqlParamerers);

  /**
   * 执行SQL查询，返回List<T>对象
   * 
   * @param pojoSql
   *            SQL查询语句
   * @param paramMap
   *            参数
   * @return List<T>对象
   */
  public <T> List<T> querySqlUsingParamForBean(String pojoSql, Class<T> objectClass,
      Map<String, ?> paramMap);

  /**
   * 执行存储过程,需要输出结果集
   * 
   * @param storedProcedureName
   *            存储过程
   * @param parameters
   *            参数
   * @return List对象
   */
  public <T> List<T> executeStoredProcedureForBean(String storedProcedureName,
      Class<T> objectClass, DataParameter... parameters) throws SQLException;

  /**
   * 执行SQL增删改，如INSERT, UPDATE, DELETE
   * 
   * @param sql
   *            SQL增删改语句
   * @param parameters
   *            参数
   * @return 影响的行数
   */
  public int executeSql(String sql, Object... parameters);

  /**
   * 执行SQL增删改，如INSERT, UPDATE, DELETE
   * 
   * @param sql
   *            SQL增删改语句
   * @param parameters
   *            参数
   * @return 影响的行数
   */
  public int executeSqlUsingParam(String sql, Map<String, ?> parameters);

  /**
   * 开启一个线程事务
   */
  public void beginThreadLocalTransaction();

  /**
   * 提交线程事务
   */
  public void commitThreadLocalTransaction();

  /**
   * 回滚线程事务
   */
  public void rollbackThreadLocalTransaction();

}

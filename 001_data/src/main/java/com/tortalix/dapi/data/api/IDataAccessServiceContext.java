/*
 * Declares lookup of data access services by name, or all at once.
 */
package com.tortalix.dapi.data.api;

/**
 * 数据访问对象容器接口
 * 
 */

public interface IDataAccessServiceContext {

  public IDataAccessService getDataAccessService(String name);

  public IDataAccessService[] getAllDataAccessServices();

}

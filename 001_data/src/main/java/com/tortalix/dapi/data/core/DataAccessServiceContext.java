/*
 * Collects every Spring bean that implements IDataAccessService and indexes it by the name it
 * reports. Spring sets the application context before calling the @PostConstruct method, which
 * builds the map once; lookups then read only that map.
 */
package com.tortalix.dapi.data.core;

import com.tortalix.dapi.data.api.IDataAccessService;
import com.tortalix.dapi.data.api.IDataAccessServiceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * 数据访问对象容器
 * 
 */

@Service
public class DataAccessServiceContext implements IDataAccessServiceContext,
    ApplicationContextAware {

  private ApplicationContext applicationContext;

  private Map<String, IDataAccessService> dataAccessServiceMap;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @PostConstruct
  private void refreshDataAccessServices() {
    Map<String, IDataAccessService> map = applicationContext.getBeansOfType(IDataAccessService.class);

    Map<String, IDataAccessService> newMap = new HashMap<String, IDataAccessService>();
    for (IDataAccessService dataAccessService : map.values()) {
      // When two services report the same name, the one seen later in the bean map replaces the
      // earlier one, so only one is reachable.
      newMap.put(dataAccessService.getName(), dataAccessService);
    }

    // The map is filled completely first and then assigned in one step.
    this.dataAccessServiceMap = newMap;
  }

  @Override
  public IDataAccessService getDataAccessService(String name) {
    // An unknown name returns null.
    return this.dataAccessServiceMap.get(name);
  }

  @Override
  public IDataAccessService[] getAllDataAccessServices() {
    Collection<IDataAccessService> list = this.dataAccessServiceMap.values();
    // A new array on each call, ordered as the HashMap iterates.
    return list.toArray(new IDataAccessService[list.size()]);
  }

}

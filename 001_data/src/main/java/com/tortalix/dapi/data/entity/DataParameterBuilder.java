package com.tortalix.dapi.data.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 完成参数包封装
 * 
 */

public class DataParameterBuilder {

  /**
   * Order of addition is kept and is the order parameters are returned in.
   */
  private List<DataParameter> dataParameters = new ArrayList<DataParameter>();

  /**
   * 添加输入参数
   * 
   * @param name
   *            参数名称
   * @param dbType
   *            参数数据类型
   * @param value
   *            参数数据值
   * @return 返回输入参数对象
   */
  public InDataParameter addInDataParameter(String name, int dbType, Object value) {
    InDataParameter inDataParameter = new InDataParameter(name, dbType);
    inDataParameter.setValue(value);
    dataParameters.add(inDataParameter);
    return inDataParameter;
  }


  /**
   * 添加输入输出参数
   * 
   * @param name
   *            参数名称
   * @param dbType
   *            参数数据类型
   * @param value  参数数据值
   * @return 返回输入输出参数对象
   */
  public InOutDataParameter addInOutDataParameter(String name, int dbType, Object value) {
    InOutDataParameter inOutDataParameter = new InOutDataParameter(name, dbType);
    inOutDataParameter.setValue(value);
    dataParameters.add(inOutDataParameter);
    return inOutDataParameter;
  }

  /**
   * 添加输出参数
   * 
   * @param name
   *            参数名称
   * @param dbType
   *            参数数据类型
   * @return 返回输出参数对象
   */
  public OutDataParameter addOutDataParameter(String name, int dbType) {
    OutDataParameter outDataParameter = new OutDataParameter(name, dbType);
    dataParameters.add(outDataParameter);
    return outDataParameter;
  }

  /**
   * 添加结果集输出参数
   * 
   * @param name
   *            参数名称
   * @return 返回输出参数对象
   */
  public ResultSetDataParameter addResultSetDataParameter(String name) {
    ResultSetDataParameter resultSetDataParameter = new ResultSetDataParameter(name);
    dataParameters.add(resultSetDataParameter);
    return resultSetDataParameter;
  }

  /**
   * 获取参数对象数组
   * 
   * @return 参数对象数组
   */
  public DataParameter[] getDataParameters() {
    return dataParameters.toArray(new DataParameter[dataParameters.size()]);
  }

}

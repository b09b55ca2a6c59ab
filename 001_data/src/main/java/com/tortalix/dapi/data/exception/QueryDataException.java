/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.tortalix.dapi.data.exception;

/**
 * 查询数据异常, 如返回行数超过最大行数
 * 
 */

public class QueryDataException extends RuntimeException {

  public QueryDataException(String message) {
    super(message);
  }

}

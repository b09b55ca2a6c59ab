package com.tortalix.dapi.data.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 二维行内存存储结构 非线程安全
 * 
 */

public class DataRow extends LinkedHashMap<String, Object> implements Serializable {

}

/*
 * JdbcTemplate bound to the given DataSource; it adds no behaviour beyond its constructor.
 */
package com.tortalix.dapi.data.mysql;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MySQL分页查询使用的JdbcTemplate
 */
public class MysqlPageJdbcTemplate extends JdbcTemplate {

	public MysqlPageJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}

}

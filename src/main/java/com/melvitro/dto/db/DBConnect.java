/*
 * Opens one JDBC connection from a datasource setting and ends it by commit, rollback or plain
 * close. commitAndClose and rollback close the connection in a finally block, and close checks
 * isClosed first, so these calls may follow one another without closing twice.
 */
package com.melvitro.dto.db;

import com.melvitro.cfg.DataSourceCfgs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * JDBC connection to the database that a DataSourceCfg describes.
 */
public class DBConnect {

	private static Category sysLog = Category.getInstance("spirit.dtos.db.DBConnect");

	private Connection connection;

	public DBConnect(DataSourceCfgs.DataSourceCfg dsCfg) throws SQLException, ClassNotFoundException {
		if(dsCfg.getDriver() != null) Class.forName(dsCfg.getDriver());
		sysLog.debug("DBConnect open " + dsCfg);
		connection = DriverManager.getConnection(dsCfg.getUrl(), dsCfg.getUser(), dsCfg.getPassword());
	}

	public Connection getConnection() {
		return connection;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	/**
	 * A failing commit still closes the connection and its SQLException reaches the caller; a
	 * later rollback then finds the connection closed and skips the rollback.
	 */
	public void commitAndClose() throws SQLException {
		try {
			connection.commit();
		} finally {
			close();
		}
	}

	/** rolls the transaction back and closes the connection */
	public void rollback() throws SQLException {
		try {
			if(! connection.isClosed()) connection.rollback();
		} finally {
			close();
		}
	}

	public void close() throws SQLException {
		if(! connection.isClosed()) connection.close();
	}
}

/*
 * Builds one SELECT from a filter's elements, runs it in the constructor and hands out its rows in
 * chunks. The constructor lists each element's columns in element order and appends the FROM and
 * WHERE from fromWhere, where joinOn finds each join. It then executes the query and stands on the
 * first row. SQLMoreMoveable reads on from that row, and close ends the result set, the statement
 * and any connection the query opened itself.
 */
package com.melvitro.dto.db;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * One SELECT over the dto types of a filter: the root's table, each further
 * type joined (left outer) to an earlier one. Returns the rows in chunks.
 */
public class DBQuery {

	private static Category sysLog = Category.getInstance("spirit.dtos.db.query.DBQuery");

	private DBConnect connect;
	/**
	 * True when the query opened its own connection, so close must also close it.
	 */
	private boolean ownConnect;
	private Vector elements;
	private PreparedStatement stmt;
	private ResultSet rs;
	/** the result set stands on a row not yet returned */
	private boolean onRow;

	/** uses connect, or an own connection of the filter's datasource when it is null */
	public DBQuery(Filter filter, DBConnect connect) throws Exception {
		ownConnect = (connect == null);
		elements = filter.getResultVector();
		StringBuffer sql = new StringBuffer("SELECT ");
		StringBuffer order = new StringBuffer();
		for(int i = 0; i < elements.size(); i++) {
			FilterElement fe = (FilterElement) elements.get(i);
			String[] names = fe.getDTOBaseUtil().getColumnNames();
			// "SELECT " has 7 characters, so DISTINCT lands right after it; one distinct element
			// makes the whole query distinct.
			if(fe.isDistinct() && ! sql.toString().startsWith("SELECT DISTINCT")) sql.insert(7, "DISTINCT ");
			for(int c = 0; c < names.length; c++) sql.append(i + c > 0 ? ", " : "").append("t" + i + "." + names[c]);
			for(int o = 0; o < fe.getOrderBy().size(); o++) {
				int[] ob = (int[]) fe.getOrderBy().get(o);
				// With NAME as the root's column 1, createOrderBy(1, false) gives " ORDER BY
				// t0.NAME DESC"; terms of later elements follow after commas.
				order.append(order.length() > 0 ? ", " : " ORDER BY ").append("t" + i + "." + names[ob[0]] + (ob[1] == 1 ? " ASC" : " DESC"));
			}
		}
		ArrayList params = new ArrayList();
		sql.append(fromWhere(elements, params)).append(order);
		sysLog.debug(sql);
		if(filter.getOutPutListener() != null) filter.getOutPutListener().fine(sql.toString());
		// The connection opens only after the SQL is built, so a filter that joinOn refuses opens
		// no connection.
		this.connect = ownConnect ? new DBConnect(filter.getDataSourceCfg()) : connect;
		try {
			stmt = prepare(this.connect.getConnection(), sql.toString(), params);
			rs = stmt.executeQuery();
			// Primes the first row; onRow stays false for an empty result.
			onRow = rs.next();
		} catch(SQLException e) {
			// A failed prepare or execute closes what was opened before the exception goes on.
			if(stmt != null) stmt.close();
			if(ownConnect) this.connect.close();
			throw e;
		}
	}

	/** " FROM ... WHERE ..." over the filter elements, tables aliased t0, t1, ... */
	public static String fromWhere(Vector elements, List params) throws Exception {
		StringBuffer sb = new StringBuffer(" FROM ");
		StringBuffer where = new StringBuffer();
		for(int i = 0; i < elements.size(); i++) {
			FilterElement fe = (FilterElement) elements.get(i);
			DTOBaseHandle h = fe.getDTOBaseUtil();
			if(i == 0) sb.append(h.getTableName() + " t0");
			else sb.append(" LEFT OUTER JOIN " + h.getTableName() + " t" + i + " ON " + joinOn(elements, i));
			for(int c = 0; c < fe.getConditions().size(); c++) {
				Object[] cond = (Object[]) fe.getConditions().get(c);
				where.append(where.length() > 0 ? " AND " : " WHERE ").append("t" + i + "." + h.getColumnNames()[((Integer) cond[0]).intValue()] + " " + cond[1]);
				// A condition with a null value, such as IS NULL, adds no placeholder; params
				// keeps the values in placeholder order.
				if(cond[2] != null) {
					where.append(" ?");
					params.add(cond[2]);
				}
			}
		}
		return sb.append(where).toString();
	}

	/** join condition of element i to an earlier element, over a ForeignHolder of either */
	private static String joinOn(Vector elements, int i) throws Exception {
		DTOBaseHandle h = ((FilterElement) elements.get(i)).getDTOBaseUtil();
		// Earlier elements are tried from t0 up, and the first key found in either direction gives
		// the join. With ROOT, CHILD, MASTER, the child's key joins t1 to t0 and the root's key to
		// the master joins t0 to t2.
		for(int j = 0; j < i; j++) {
			DTOBaseHandle e = ((FilterElement) elements.get(j)).getDTOBaseUtil();
			for(int f = 0; f < h.getVecForeign().size(); f++) {
				ForeignHolder fh = (ForeignHolder) h.getVecForeign().get(f);
				if(fh.getDtoDictIndex() == e.getDtoDictIndex()) return "t" + i + "." + h.getColumnNames()[fh.getMyIndex()] + " = t" + j + "." + e.getColumnNames()[0];
			}
			for(int f = 0; f < e.getVecForeign().size(); f++) {
				ForeignHolder fh = (ForeignHolder) e.getVecForeign().get(f);
				if(fh.getDtoDictIndex() == h.getDtoDictIndex()) return "t" + j + "." + e.getColumnNames()[fh.getMyIndex()] + " = t" + i + "." + h.getColumnNames()[0];
			}
		}
		throw new Exception("no ForeignHolder joins " + h.getTableName() + " to an earlier dto of the filter");
	}

	public static PreparedStatement prepare(Connection con, String sql, List params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		// JDBC parameters count from 1.
		for(int i = 0; i < params.size(); i++) st.setObject(i + 1, params.get(i));
		return st;
	}

	/** the next rows, as many as the setting DbFetchRows */
	public SQLInfo SQLMore() throws Exception {
		return SQLMoreMoveable(ConfigProps.getDbFetchRows());
	}

	/** the next maxFetchRows rows */
	public SQLInfo SQLMoreMoveable(int maxFetchRows) throws Exception {
		SQLInfo info = new SQLInfo();
		while(onRow && info.getRootDataV().size() < maxFetchRows) {
			Vector row = new Vector();
			int col = 1;
			for(int i = 0; i < elements.size(); i++) {
				DTOBaseHandle h = ((FilterElement) elements.get(i)).getDTOBaseUtil();
				int cols = h.getColumnNames().length;
				// A null first column means the outer join found no row for this element, so it
				// gets no dto. col still moves past its columns so that later blocks stay aligned;
				// blocks of 3 and 2 columns start at 1 and 4.
				if(rs.getObject(col) != null) {
					DtoBase dto = h.createDto();
					for(int c = 0; c < cols; c++) dto.setValue(c, rs.getObject(col + c));
					row.add(dto);
				}
				col += cols;
			}
			// Each result row becomes one Vector, so a root with three children arrives three
			// times.
			info.getRootDataV().add(row);
			onRow = rs.next();
		}
		// lastRow is set only when the result set is used up, not when the chunk is merely full.
		info.setLastRow(! onRow);
		return info;
	}

	public void close() {
		try {
			rs.close();
			stmt.close();
			if(ownConnect) connect.close();
		} catch(SQLException e) {
			sysLog.warn("DBQuery.close " + e.getMessage());
		}
	}
}

/*
 * Builds SQL from the column names in DTOBaseHandle and runs it through DBQuery.prepare with ?
 * parameters bound in order. Every public operation goes through exec, which either uses the
 * shared DBConnect or opens, commits and closes a connection for the group of its first dto or
 * handle. Writes recurse into attached child dtos, with parents written before children and
 * children deleted before parents. deleteTree follows ForeignHolders instead of attached dtos and
 * removes rows from the database. count and createTables read the filter's elements and the
 * database metadata.
 */
package com.melvitro.dto.base.util;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DBQuery;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Writes, deletes, counts dtos and administers their tables over JDBC.
 * With a DBConnect (a started transaction) all calls use it; without one each
 * call opens an own connection for the dto group, commits and closes it.
 * dtoDicts: dict indexes (Integer) of the child dto types that are left out,
 * all other attached child dtos are written too; null leaves nothing out.
 */
public class DtoHandleUtil {

	private static Category sysLog = Category.getInstance("spirit.dtos.util.DtoHandleUtil");

	/**
	 * Modes of write: INSERT only inserts, UPDATE only updates, INSERT_OR_UPDATE updates and
	 * inserts when no row changed, and DELETE removes children first and then the row.
	 */
	private static final int INSERT = 0;
	private static final int UPDATE = 1;
	private static final int INSERT_OR_UPDATE = 2;
	private static final int DELETE = 3;

	/**
	 * When null, each public call runs in a transaction of its own.
	 */
	private DBConnect connect = null;

	public DtoHandleUtil() {
	}

	public DtoHandleUtil(DBConnect connect) {
		this.connect = connect;
	}

	private interface Job {
		Object run(Connection con) throws Exception;
	}

	/**
	 * With a shared connection the job runs without commit or rollback, so the caller owns that
	 * transaction. Otherwise the group's datasource setting opens a connection with autocommit
	 * off. It commits and closes on success, and rolls back and rethrows on any exception. A group
	 * with no datasource setting throws before any connection opens.
	 */
	private Object exec(int dtoGroup, Job job) throws Exception {
		if(connect != null) return job.run(connect.getConnection());
		DBConnect own = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup));
		try {
			own.setAutoCommit(false);
			Object res = job.run(own.getConnection());
			own.commitAndClose();
			return res;
		} catch(Exception e) {
			own.rollback();
			throw e;
		}
	}

	/**
	 * Returns the affected row count. The statement is closed in finally, even when executeUpdate
	 * throws.
	 */
	private int update(Connection con, DTOBaseHandle handle, String sql, List params) throws Exception {
		sysLog.debug(sql + " " + params);
		if(handle.getOutPutListener() != null) handle.getOutPutListener().fine(sql);
		PreparedStatement st = DBQuery.prepare(con, sql, params);
		try {
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// write with dependencies

	public void insert(DtoBase dto, Vector dtoDicts) throws Exception { writes(Collections.singletonList(dto), dtoDicts, INSERT); }
	/**
	 * Each single-dto call wraps the dto in a one-element list, so it takes the same path and
	 * transaction handling as the list calls.
	 */
	public void insertOrUpdate(DtoBase dto, Vector dtoDicts) throws Exception { writes(Collections.singletonList(dto), dtoDicts, INSERT_OR_UPDATE); }
	public void updateWithPk(DtoBase dto, Vector dtoDicts) throws Exception { writes(Collections.singletonList(dto), dtoDicts, UPDATE); }
	public void deleteWithPk(DtoBase dto, Vector dtoDicts) throws Exception { writes(Collections.singletonList(dto), dtoDicts, DELETE); }
	public void inserts(ArrayList list, Vector dtoDicts) throws Exception { writes(list, dtoDicts, INSERT); }
	public void insertsOrUpdates(ArrayList list, Vector dtoDicts) throws Exception { writes(list, dtoDicts, INSERT_OR_UPDATE); }
	public void updateWithPks(ArrayList list, Vector dtoDicts) throws Exception { writes(list, dtoDicts, UPDATE); }
	public void deleteWithPks(ArrayList list, Vector dtoDicts) throws Exception { writes(list, dtoDicts, DELETE); }

	private void writes(final List list, final Vector dtoDicts, final int mode) throws Exception {
		// A null or empty list opens no connection.
		if(list == null || list.isEmpty()) return;
		// The whole list shares one transaction, using the group of its first dto.
		exec(((DtoBase) list.get(0)).getDtoGroupIndex(), con -> {
			for(int i = 0; i < list.size(); i++) write(con, (DtoBase) list.get(i), dtoDicts, mode);
			return null;
		});
	}

	/** parents are inserted before their children, children deleted before their parents */
	private void write(Connection con, DtoBase dto, Vector dtoDicts, int mode) throws Exception {
		// The child's dict index is boxed to Integer for contains, so dtoDicts must hold Integers
		// for a child type to be left out.
		ArrayList children = new ArrayList();
		for(int i = 0; i < dto.getDtos().size(); i++) {
			DtoBase child = (DtoBase) dto.getDtos().get(i);
			if(dtoDicts == null || ! dtoDicts.contains(child.getDtoDictIndex())) children.add(child);
		}
		// Children are deleted recursively before this row, so rows holding its key go first. This
		// row is matched only by column 0.
		if(mode == DELETE) {
			for(int i = 0; i < children.size(); i++) write(con, (DtoBase) children.get(i), dtoDicts, mode);
			deleteWhere(con, dto.getHandle(), 0, dto.getValue(0));
			return;
		}
		DTOBaseHandle h = dto.getHandle();
		String[] names = h.getColumnNames();
		ArrayList values = new ArrayList();
		StringBuffer set = new StringBuffer();
		// For PATIENT this builds "ID = ?, NAME = ?" with values [P-Ann, Ann], in column order.
		for(int c = 0; c < names.length; c++) {
			set.append(c > 0 ? ", " : "").append(names[c] + " = ?");
			values.add(dto.getValue(c));
		}
		int rows = 0;
		if(mode != INSERT) {
			// The WHERE key is appended after the SET values so the parameter order matches the
			// placeholders: UPDATE PATIENT SET ID = ?, NAME = ? WHERE ID = ? with [P-Ann, Ann,
			// P-Ann].
			ArrayList params = new ArrayList(values);
			params.add(dto.getValue(0));
			rows = update(con, h, "UPDATE " + h.getTableName() + " SET " + set + " WHERE " + names[0] + " = ?", params);
		}
		// INSERT_OR_UPDATE inserts only when the update matched 0 rows. UPDATE mode never inserts,
		// so a missing row is left as it is.
		if(mode == INSERT || (mode == INSERT_OR_UPDATE && rows == 0)) {
			update(con, h, "INSERT INTO " + h.getTableName() + " (" + String.join(", ", names) + ") VALUES ("
					+ String.join(", ", Collections.nCopies(names.length, "?")) + ")", values);
		}
		// Children are written after the parent, so the key they point at already exists.
		for(int i = 0; i < children.size(); i++) write(con, (DtoBase) children.get(i), dtoDicts, mode);
	}

	/**
	 * column picks the matched column: 0 for the primary key, or a foreign key column when
	 * deleteDependents removes the rows that point at a parent.
	 */
	private int deleteWhere(Connection con, DTOBaseHandle h, int column, Object value) throws Exception {
		return update(con, h, "DELETE FROM " + h.getTableName() + " WHERE " + h.getColumnNames()[column] + " = ?", Collections.singletonList(value));
	}

	/////////////////////////////////////////////////////////////////////////
	// or lists: each dto selects the rows whose columns equal its non null values

	/** "c1 = ?" joined by sep over the non null columns of dto from column first on */
	private String equalCols(DtoBase dto, int first, String sep, List params) {
		StringBuffer sb = new StringBuffer();
		String[] names = dto.getHandle().getColumnNames();
		for(int c = first; c < names.length; c++) {
			// Null values add no condition, so a dto can select rows by any subset of its columns
			// but cannot ask for a NULL column.
			if(dto.getValue(c) == null) continue;
			sb.append(sb.length() > 0 ? sep : "").append(names[c] + " = ?");
			params.add(dto.getValue(c));
		}
		return sb.toString();
	}

	/**
	 * Each dto gives one AND group, and a dto with all values null is skipped. For example,
	 * {ID=P-1} and {NAME=Ann} give "(ID = ?) OR (NAME = ?)" with [P-1, Ann].
	 */
	private String orList(ArrayList<DtoBase> dtoOrList, List params) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < dtoOrList.size(); i++) {
			String and = equalCols(dtoOrList.get(i), 0, " AND ", params);
			if(and.length() > 0) sb.append(sb.length() > 0 ? " OR " : "").append("(" + and + ")");
		}
		return sb.toString();
	}

	/** sets the non null columns of dtoChanged, but the pk, in all rows that the list selects */
	public void updateWithPkOrList(ArrayList<DtoBase> dtoOrList, DtoBase dtoChanged, final DTOBaseHandle handle) throws Exception {
		final ArrayList params = new ArrayList();
		// Starts at column 1 so the primary key is never changed. The SET parameters go into
		// params before the WHERE ones, matching the placeholder order.
		String set = equalCols(dtoChanged, 1, ", ", params);
		String where = orList(dtoOrList, params);
		// When either part is empty, no statement is run.
		if(set.length() == 0 || where.length() == 0) return;
		final String sql = "UPDATE " + handle.getTableName() + " SET " + set + " WHERE " + where;
		// The transaction belongs to the group of the handle, not to the groups of the dtos in the
		// list.
		exec(handle.getDtoGroupIndex(), con -> update(con, handle, sql, params));
	}

	public void deleteWithPkOrList(ArrayList<DtoBase> dtoOrList, final DTOBaseHandle handle) throws Exception {
		final ArrayList params = new ArrayList();
		String where = orList(dtoOrList, params);
		// An empty list, or dtos whose values are all null, leave the table untouched.
		if(where.length() == 0) return;
		exec(handle.getDtoGroupIndex(), con -> update(con, handle, "DELETE FROM " + handle.getTableName() + " WHERE " + where, params));
	}

	/** empties the table, only with the password of the setting DtoDeleteAllPasswd */
	public void deleteAll(final DTOBaseHandle handle, String passwd) throws Exception {
		String allowed = ConfigProps.getProperty("DtoDeleteAllPasswd");
		// If the setting is unset, every call is refused; otherwise passwd must equal it exactly,
		// and a null passwd is refused.
		if(allowed == null || ! allowed.equals(passwd)) throw new Exception("deleteAll " + handle.getTableName() + " refused: wrong password");
		exec(handle.getDtoGroupIndex(), con -> update(con, handle, "DELETE FROM " + handle.getTableName(), new ArrayList()));
	}

	/////////////////////////////////////////////////////////////////////////
	// delete tree: the rows of the types of the DeleteHandle whose foreign key points at the dto, then the dto

	public void deleteTree(DtoBase dto, DeleteHandle deleteHandle) throws Exception {
		// Wraps the dto in a one-element list so it shares deleteTrees' single transaction.
		deleteTrees(new ArrayList(Collections.singletonList(dto)), deleteHandle);
	}

	public void deleteTrees(final ArrayList list, final DeleteHandle deleteHandle) throws Exception {
		if(list == null || list.isEmpty()) return;
		exec(((DtoBase) list.get(0)).getDtoGroupIndex(), con -> {
			for(int i = 0; i < list.size(); i++) {
				DtoBase dto = (DtoBase) list.get(i);
				// Dependent rows are removed first, then the dto's own row by its primary key.
				deleteDependents(con, dto.getHandle(), dto.getValue(0), deleteHandle);
				deleteWhere(con, dto.getHandle(), 0, dto.getValue(0));
			}
			return null;
		});
	}

	/**
	 * Looks through each type of the DeleteHandle for a ForeignHolder pointing at the parent's
	 * dict index. It collects the primary keys of rows whose foreign column holds pk, and recurses
	 * with them for grandchildren. Then one statement deletes those rows by the foreign column.
	 * For PATIENT P-Ann with DeleteHandle(visit), it runs SELECT ID FROM VISIT WHERE PATIENT_ID =
	 * ?, recurses for V-Ann with nothing pointing at VISIT, and then runs DELETE FROM VISIT WHERE
	 * PATIENT_ID = ?.
	 */
	private void deleteDependents(Connection con, DTOBaseHandle parent, Object pk, DeleteHandle deleteHandle) throws Exception {
		Vector handles = deleteHandle.getDtoHandles();
		for(int i = 0; i < handles.size(); i++) {
			DTOBaseHandle h = (DTOBaseHandle) handles.get(i);
			for(int f = 0; f < h.getVecForeign().size(); f++) {
				ForeignHolder fh = (ForeignHolder) h.getVecForeign().get(f);
				if(fh.getDtoDictIndex() != parent.getDtoDictIndex()) continue;
				String[] names = h.getColumnNames();
				PreparedStatement st = DBQuery.prepare(con, "SELECT " + names[0] + " FROM " + h.getTableName()
						+ " WHERE " + names[fh.getMyIndex()] + " = ?", Collections.singletonList(pk));
				// The keys are read and the statement closed before recursing, so each level has
				// at most one query open.
				ArrayList pks = new ArrayList();
				try {
					ResultSet rs = st.executeQuery();
					while(rs.next()) pks.add(rs.getObject(1));
				} finally {
					st.close();
				}
				for(int p = 0; p < pks.size(); p++) deleteDependents(con, h, pks.get(p), deleteHandle);
				deleteWhere(con, h, fh.getMyIndex(), pk);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// count

	/** the rows of the handle's type that the filter selects */
	public int count(Filter filter, DTOBaseHandle handle) throws Exception {
		// Works on a copy, so the element added below never changes the filter.
		Vector elements = new Vector(filter.getResultVector());
		int index = -1;
		// The position of the first element of the handle's type names the alias in the count, for
		// example t0.ID when PATIENT is the first element.
		for(int i = 0; i < elements.size() && index < 0; i++) {
			if(((FilterElement) elements.get(i)).getDTOBaseUtil().getDtoDictIndex() == handle.getDtoDictIndex()) index = i;
		}
		if(index < 0) {
			// A type the filter does not fetch is added to the copy as its last element. On an
			// empty filter, count(patient) gives index 0.
			elements.add(new FilterElement(handle));
			index = elements.size() - 1;
		}
		final ArrayList params = new ArrayList();
		// Counts distinct primary keys, so a row repeated by joins with other elements is counted
		// once.
		final String sql = "SELECT COUNT(DISTINCT t" + index + "." + handle.getColumnNames()[0] + ")" + DBQuery.fromWhere(elements, params);
		sysLog.debug(sql + " " + params);
		if(filter.getOutPutListener() != null) filter.getOutPutListener().fine(sql);
		// Runs on the connection for the handle's group, not the filter's.
		return ((Integer) exec(handle.getDtoGroupIndex(), con -> {
			PreparedStatement st = DBQuery.prepare(con, sql, params);
			try {
				ResultSet rs = st.executeQuery();
				// COUNT always returns exactly one row, so the result of next() is not checked.
				rs.next();
				return Integer.valueOf(rs.getInt(1));
			} finally {
				st.close();
			}
		})).intValue();
	}

	/////////////////////////////////////////////////////////////////////////
	// tables

	public void createTable(DTOBaseHandle handle) throws Exception { createTables(new Vector(Collections.singletonList(handle))); }
	public void dropTable(DTOBaseHandle handle) throws Exception { dropTables(new Vector(Collections.singletonList(handle))); }

	/** creates the missing tables and adds the columns that an existing table lacks */
	public void createTables(final Vector handles) throws Exception {
		if(handles == null || handles.isEmpty()) return;
		exec(((DTOBaseHandle) handles.get(0)).getDtoGroupIndex(), con -> {
			for(int i = 0; i < handles.size(); i++) createTable(con, (DTOBaseHandle) handles.get(i));
			return null;
		});
	}

	private void createTable(Connection con, DTOBaseHandle h) throws Exception {
		DatabaseMetaData md = con.getMetaData();
		String table = null;
		// Matches table names in the connection's schema without regard to case, and keeps the
		// name as the database spells it for the getColumns call; if several names match, the last
		// one wins.
		ResultSet rs = md.getTables(null, con.getSchema(), null, null);
		while(rs.next()) if(rs.getString("TABLE_NAME").equalsIgnoreCase(h.getTableName())) table = rs.getString("TABLE_NAME");
		rs.close();
		String[] names = h.getColumnNames();
		String[] types = h.getColumnTypes();
		if(table == null) {
			StringBuffer sql = new StringBuffer("CREATE TABLE " + h.getTableName() + " (");
			// Column 0 becomes the primary key, for example CREATE TABLE PATIENT (ID VARCHAR(40)
			// PRIMARY KEY, NAME VARCHAR(80)).
			for(int c = 0; c < names.length; c++) sql.append(c > 0 ? ", " : "").append(names[c] + " " + types[c] + (c == 0 ? " PRIMARY KEY" : ""));
			update(con, h, sql + ")", new ArrayList());
			return;
		}
		HashSet have = new HashSet();
		// Column names are upper-cased so the check below ignores case. Existing columns are never
		// removed or retyped.
		rs = md.getColumns(null, con.getSchema(), table, null);
		while(rs.next()) have.add(rs.getString("COLUMN_NAME").toUpperCase());
		rs.close();
		for(int c = 0; c < names.length; c++) {
			if(! have.contains(names[c].toUpperCase())) update(con, h, "ALTER TABLE " + h.getTableName() + " ADD " + names[c] + " " + types[c], new ArrayList());
		}
	}

	public void dropTables(final Vector handles) throws Exception {
		if(handles == null || handles.isEmpty()) return;
		exec(((DTOBaseHandle) handles.get(0)).getDtoGroupIndex(), con -> {
			for(int i = 0; i < handles.size(); i++) {
				DTOBaseHandle h = (DTOBaseHandle) handles.get(i);
				// An exception on any table stops the loop, and exec rolls back when it owns the
				// connection.
				update(con, h, "DROP TABLE " + h.getTableName(), new ArrayList());
			}
			return null;
		});
	}
}

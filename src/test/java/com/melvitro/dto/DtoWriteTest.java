/*
 * Each test starts from freshly created tables and checks the writes of DtoConnect by counting
 * rows through a new DtoConnect. It covers excluded child types, updates, inserts or updates,
 * or-lists, the guarded deleteAll, tree deletes along foreign keys, and transactions with rollback
 * and a lost connection.
 */
package com.melvitro.dto;

import static com.melvitro.dto.TestDtos.*;
import static org.junit.Assert.*;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class DtoWriteTest {

	private DtoConnect connect = new DtoConnect();

	@Before
	public void empty() throws Exception {
		reset();
		connect.create();
	}

	/** rows of h, all or those whose column col equals value */
	static int count(DTOBaseHandle h, int col, Object value) throws Exception {
		Filter f = new Filter(1);
		// With col -1 the filter has no elements, so all rows of h are counted.
		if(col >= 0) f.createFetchResult(h).addCondition(col, "=", value);
		return new DtoConnect().count(f, h);
	}

	@Test
	public void writesCoverChildrenButTheExcludedTypes() throws Exception {
		// CHILD's dict index is excluded, so only the root is written: 1 root and 0 children.
		connect.insert(root("R1", null, "C11", "C12"), new Vector(Arrays.asList(CHILD.getDtoDictIndex())));
		assertEquals(1, count(ROOT, -1, null));
		assertEquals(0, count(CHILD, -1, null));
		DtoBase r2 = connect.insertAndReturn(root("R2", null, "C21", "C22"), null);
		assertEquals(2, count(CHILD, 1, "R2"));

		r2.setValue(1, "renamed");
		((DtoBase) r2.getDtos().get(0)).setValue(2, "changed");
		connect.updateWithPk(r2, null);
		assertEquals(1, count(ROOT, 1, "renamed"));
		assertEquals(1, count(CHILD, 2, "changed"));

		DtoBase r1 = root("R1", null, "C11");
		r1.setValue(1, "updated");
		// R1 exists and is updated, R3 is new, so there are 3 roots. R1 had no children yet, so
		// C11 is added and R1 has 1 child.
		connect.insertsOrUpdates(new ArrayList(Arrays.asList(r1, root("R3", null))), null);
		assertEquals(3, count(ROOT, -1, null));
		assertEquals(1, count(ROOT, 1, "updated"));
		assertEquals(1, count(CHILD, 1, "R1"));

		// Deleting R2 also removes its two children.
		connect.deleteWithPk(r2, null);
		assertEquals(0, count(ROOT, 0, "R2"));
		assertEquals(0, count(CHILD, 1, "R2"));
	}

	@Test
	public void orListsSelectRowsByTheirNonNullValues() throws Exception {
		connect.inserts(new ArrayList(Arrays.asList(root("R1", "M1"), root("R2", "M2"), root("R3", "M1"), root("R4", "M3"))), null);
		// Each dto selects rows by its non-null values: M1 as master matches R1 and R3, and the id
		// R4 matches R4, 3 rows in all.
		ArrayList<DtoBase> orList = new ArrayList<DtoBase>(Arrays.asList(dto(ROOT, null, null, "M1"), dto(ROOT, "R4")));
		// The template's name "hit" is written, but its id "ignored" is not.
		connect.updateWithPkOrList(orList, dto(ROOT, "ignored", "hit"), ROOT);
		assertEquals(3, count(ROOT, 1, "hit"));
		assertEquals(0, count(ROOT, 0, "ignored"));
		// The same or-list deletes those 3 rows and leaves R2.
		connect.deleteWithPkOrList(orList, ROOT);
		assertEquals(1, count(ROOT, -1, null));
		assertEquals(1, count(ROOT, 0, "R2"));
	}

	@Test
	public void deleteAllNeedsThePassword() throws Exception {
		connect.insert(root("R1", null), null);
		try {
			// A wrong password throws and the row stays.
			connect.deleteAll(ROOT, "guess");
			fail("deleteAll with a wrong password");
		} catch(Exception expected) {
		}
		assertEquals(1, count(ROOT, -1, null));
		connect.deleteAll(ROOT, "empty-it");
		assertEquals(0, count(ROOT, -1, null));
	}

	@Test
	public void deleteTreeFollowsForeignKeysDownTheNamedTypes() throws Exception {
		connect.inserts(new ArrayList(Arrays.asList(dto(MASTER, "M1"), dto(MASTER, "M2"))), null);
		connect.inserts(new ArrayList(Arrays.asList(root("R1", "M1", "C11"), root("R2", "M1", "C21"), root("R3", "M2", "C31"))), null);
		// Deletes M1, its roots R1 and R2 and their children C11 and C21; M2, R3 and C31 remain.
		connect.deleteTree(dto(MASTER, "M1"), new DeleteHandle(ROOT, CHILD));
		assertEquals(1, count(MASTER, -1, null));
		assertEquals(1, count(ROOT, -1, null));
		assertEquals(1, count(CHILD, 1, "R3"));
		assertEquals(1, count(CHILD, -1, null));
		connect.deleteTrees(new ArrayList(Arrays.asList(dto(ROOT, "R3"))), new DeleteHandle(CHILD));
		assertEquals(0, count(CHILD, -1, null));
	}

	@Test
	public void rollbackLeavesTheDatabaseAsItWas() throws Exception {
		connect.startTransaction(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		connect.insert(root("R1", null, "C11"), null);
		// The insert is not committed, so the separate counting connection sees no row.
		assertEquals(0, count(ROOT, -1, null));
		connect.rollback();
		assertEquals(0, count(ROOT, -1, null));

		DtoConnect second = new DtoConnect();
		second.create();
		second.startTransaction(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		second.insert(root("R2", null, "C21"), null);
		second.commitAndClose();
		assertEquals(1, count(CHILD, 1, "R2"));

		// a connection lost before the commit: the rollback after the failed commit does not throw in its place
		second.startTransaction(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		second.insert(root("R3", null), null);
		DBConnect admin = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		// Ends the H2 session that holds the uncommitted insert of R3.
		admin.getConnection().createStatement().execute("SELECT ABORT_SESSION(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE CONTAINS_UNCOMMITTED");
		admin.close();
		try {
			second.commitAndClose();
			fail("commit of a lost connection");
		} catch(SQLException expected) {
		}
		// The commit already failed with an SQLException; this rollback does not throw, and R3 is
		// not in the table.
		second.rollback();
		assertEquals(0, count(ROOT, 0, "R3"));
	}
}

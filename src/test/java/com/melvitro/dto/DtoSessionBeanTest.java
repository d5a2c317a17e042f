/*
 * Runs the same writes, count, fetches and error cases through DtoConnect with stateless and
 * stateful session beans, once with ejb connect value 1 and once with 0. After each test, group 1
 * is set back to value 2.
 */
package com.melvitro.dto;

import static com.melvitro.dto.TestDtos.*;
import static org.junit.Assert.*;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** DtoConnect through the session beans in embedded OpenEJB (jndi.properties of the tests) */
public class DtoSessionBeanTest {

	private void writeCountAndFetchThroughBeans(int ejbConnectValue) throws Exception {
		reset();
		DataSourceCfgs.instance().getDsCfgForDtoGroup(1).setEjbConnectValue(ejbConnectValue);
		DtoConnect connect = new DtoConnect();
		connect.create(DtoConnect.USE_STATELESS_AND_STATEFUL_SB);
		// Inserts three roots without a master and 2 + 1 = 3 children in all.
		connect.inserts(new ArrayList(Arrays.asList(root("R1", null, "C11", "C12"), root("R2", null, "C21"), root("R3", null))), null);
		// A filter without elements counts every CHILD row.
		assertEquals(3, connect.count(new Filter(1), CHILD));

		Filter f = new Filter(1);
		f.createFetchResult(ROOT);
		f.createFetchResult(CHILD);
		ArrayList roots = new DtoSqlFetcher(connect, f).all();
		assertEquals(3, roots.size());
		assertEquals("[C11, C12]", DtoFetchTest.childIds((DtoBase) roots.get(0)));
		assertEquals("[C21]", DtoFetchTest.childIds((DtoBase) roots.get(1)));

		// a second SQLInit drops the rows buffered for the first one
		connect.SQLInit(f);
		// Gives the background fetch of the first query time to buffer rows before the second
		// SQLInit.
		Thread.sleep(200);
		Filter childs = new Filter(1);
		childs.createFetchResult(CHILD);
		connect.SQLInit(childs);
		// The first row comes from CHILDS, the second query, not from the first query's roots.
		assertEquals("CHILDS", ((DtoBase) ((Vector) connect.SQLMore().getRootDataV().get(0)).get(0)).getHandle().getTableName());

		// a database error of the background fetch reaches SQLMore (the test database fetches lazily)
		connect.inserts(new ArrayList(Arrays.asList(dto(ROOT, "R4", "", "1"), dto(ROOT, "R5", "", "2"), dto(ROOT, "R6", "", "3"), dto(ROOT, "R7", "", "x"))), null);
		Filter numeric = new Filter(1);
		numeric.createFetchResult(ROOT).addCondition(2, ">", Integer.valueOf(0));
		connect.SQLInit(numeric);
		// R1 to R3 have a null third column and drop out. With DbFetchRows 2 the first chunk holds
		// R4 and R5; the next chunk reaches the row with "x", whose conversion fails.
		assertEquals(2, connect.SQLMore().getRootDataV().size());
		try {
			connect.SQLMore();
			fail("MASTER_ID 'x' is no number");
		} catch(Exception expected) {
		}

		// a query that fails in SQLInit closes the connection that it opened
		int sessions = sessions();
		Filter failing = new Filter(1);
		// NAME values such as "name R1" are compared with a number, so the query fails before any
		// chunk.
		failing.createFetchResult(ROOT).addCondition(1, ">", Integer.valueOf(0));
		try {
			connect.SQLInit(failing);
			fail("NAME 'name R1' is no number");
		} catch(Exception expected) {
		}
		assertEquals(sessions, sessions());
		connect.remove();
		try {
			connect.SQLMore();
			fail("the stateful bean is removed");
		} catch(Exception expected) {
		}
	}

	/**
	 * Counts H2 sessions through a new connection; that connection is included in every count, so
	 * two counts still compare.
	 */
	static int sessions() throws Exception {
		DBConnect db = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(1));
		try {
			ResultSet rs = db.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			return rs.getInt(1);
		} finally {
			db.close();
		}
	}

	@After
	public void direct() throws Exception {
		DataSourceCfgs.instance().getDsCfgForDtoGroup(1).setEjbConnectValue(2);
	}

	/**
	 * The timeout fails a test that hangs, for instance while waiting for the background fetch.
	 */
	@Test(timeout = 20000)
	public void ejbLocal() throws Exception {
		writeCountAndFetchThroughBeans(1);
	}

	@Test(timeout = 20000)
	public void ejbRemote() throws Exception {
		writeCountAndFetchThroughBeans(0);
	}
}

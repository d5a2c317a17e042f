/*
 * Before each test, fills the database with two masters and four roots: R1 with three children, R2
 * with one, R3 with none and R4 with two. The tests then check how DtoSqlFetcher builds roots, how
 * paging, ordering and the output listener behave, which filters are refused, and what count
 * returns.
 */
package com.melvitro.dto;

import static com.melvitro.dto.TestDtos.*;
import static org.junit.Assert.*;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

public class DtoFetchTest {

	private DtoConnect connect = new DtoConnect();

	@Before
	public void fill() throws Exception {
		reset();
		connect.create();
		// root takes the root id, its master id and then the ids of its children.
		connect.inserts(new ArrayList(Arrays.asList(dto(MASTER, "M1", "one"), dto(MASTER, "M2", "two"))), null);
		connect.inserts(new ArrayList(Arrays.asList(root("R1", "M1", "C11", "C12", "C13"), root("R2", "M2", "C21"),
				root("R3", "M1"), root("R4", "M1", "C41", "C42"))), null);
	}

	/**
	 * The root type comes first; CHILD joins to the root, and MASTER joins over the root's key.
	 */
	private Filter filter() throws Exception {
		Filter f = new Filter(1);
		f.createFetchResult(ROOT);
		f.createFetchResult(CHILD);
		f.createFetchResult(MASTER);
		return f;
	}

	static String childIds(DtoBase root) {
		// The TreeSet sorts the child ids, so the check does not depend on the order the rows
		// arrived in; a root without children gives "[]".
		TreeSet ids = new TreeSet();
		for(Object o : root.getDtos()) ids.add(((DtoBase) o).getValue(0));
		return ids.toString();
	}

	/** rows span several SQLMore chunks (DbFetchRows=2): each root once, with exactly its children */
	@Test
	public void fetcherBuildsEachRootWithItsChildren() throws Exception {
		SQLInfo info = new DtoSqlFetcher(connect, filter()).allAndInfo();
		ArrayList roots = info.getResultList();
		assertEquals(4, roots.size());
		String[] expected = { "[C11, C12, C13]", "[C21]", "[]", "[C41, C42]" };
		for(int i = 0; i < 4; i++) {
			assertEquals("R" + (i + 1), ((DtoBase) roots.get(i)).getValue(0));
			assertEquals(expected[i], childIds((DtoBase) roots.get(i)));
		}
		connect.remove();
	}

	@Test
	public void moveablePagesThroughAllRows() throws Exception {
		// Counted first, so the test can check that no database session stays open after the last
		// chunk.
		int sessions = DtoSessionBeanTest.sessions();
		connect.SQLInit(filter());
		connect.SQLInit(filter()); // closes the first query
		int rows = 0;
		SQLInfo info;
		do {
			// The rows are 3 + 1 + 1 + 2 = 7, since R3 still gives one row through the outer join;
			// chunks of 3 give 3, 3 and 1.
			info = connect.SQLMoreMoveable(3);
			assertTrue(info.getRootDataV().size() <= 3);
			rows += info.getRootDataV().size();
		} while(! info.isLastRow());
		assertEquals(7, rows);
		assertEquals(sessions, DtoSessionBeanTest.sessions());
		try {
			// After the last chunk the query is gone, so SQLMore throws.
			connect.SQLMore();
			fail("query is closed after the last row");
		} catch(Exception expected) {
		}
	}

	/** the root's own order replaces the order by pk; the output listener receives the SQL and the SQLInfo */
	@Test
	public void ownOrderAndOutPutListener() throws Exception {
		final ArrayList<String> messages = new ArrayList<String>();
		Logger listener = Logger.getAnonymousLogger();
		// Keeps the records off the console; level FINE lets the SQL messages through.
		listener.setUseParentHandlers(false);
		listener.setLevel(Level.FINE);
		listener.addHandler(new Handler() {
			public void publish(LogRecord r) { messages.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		Filter f = filter();
		((com.melvitro.dto.filter.FilterElement) f.getResultVector().get(0)).createOrderBy(1, false);
		f.setOutPutListener(listener);
		ArrayList roots = new DtoSqlFetcher(connect, f).all();
		// NAME descending puts R4 first and R1 last.
		assertEquals("R4", ((DtoBase) roots.get(0)).getValue(0));
		assertEquals("[C41, C42]", childIds((DtoBase) roots.get(0)));
		assertEquals("R1", ((DtoBase) roots.get(3)).getValue(0));
		// The SQL ends with the one order term given, so no order by primary key is added.
		assertTrue(messages.get(0), messages.get(0).endsWith("ORDER BY t0.NAME DESC"));
		assertTrue(messages.get(1).startsWith("SqlInfo: "));
	}

	@Test
	public void filterRefusesWhatItCanNotServe() throws Exception {
		try {
			new Filter(99);
			fail("no datasource for group 99");
		} catch(Exception expected) {
		}
		Filter f = new Filter(1);
		f.createFetchResult(CHILD);
		f.createFetchResult(MASTER);
		try {
			// No ForeignHolder joins MASTER to CHILD, so SQLInit throws.
			connect.SQLInit(f);
			fail("no foreign key joins MASTERS to CHILDS");
		} catch(Exception expected) {
		}
	}

	@Test
	public void emptyResultGivesNoDto() throws Exception {
		Filter f = filter();
		((com.melvitro.dto.filter.FilterElement) f.getResultVector().get(0)).addCondition(0, "=", "none");
		assertTrue(new DtoSqlFetcher(connect, f).all().isEmpty());
	}

	@Test
	public void countAgreesWithCondition() throws Exception {
		Filter f = new Filter(1);
		f.createFetchResult(CHILD).addCondition(1, "=", "R1");
		assertEquals(3, connect.count(f, CHILD));
		// Counts the 4 root rows, not the 7 joined rows; 768 counts R1, R3 and R4, the roots of
		// M1.
		assertEquals(4, connect.count(filter(), ROOT));
		Filter byMaster = new Filter(1);
		byMaster.createFetchResult(MASTER).addCondition(0, "=", "M1");
		assertEquals(3, connect.count(byMaster, ROOT));
	}

	@Test(expected = Exception.class)
	public void countRefusesHandleOfOtherDatasource() throws Exception {
		DTOBaseHandle other = new DTOBaseHandle(2, 0, "OTHERS", new String[] { "ID" }, new String[] { "VARCHAR(40)" });
		// The handle belongs to dto group 2, whose datasource differs from the filter's, so count
		// throws.
		new DtoConnect().count(filter(), other);
	}
}

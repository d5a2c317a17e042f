package com.melvitro.dto;

import static com.melvitro.dto.TestDtos.*;
import static org.junit.Assert.*;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** DtoConnect through the session beans in embedded OpenEJB (jndi.properties of the tests) */
public class DtoSessionBeanTest {

	private void writeCountAndFetchThroughBeans(int ejbConnectValue) throws Exception {
		reset();
		DataSourceCfgs.instance().getDsCfgForDtoGroup(1).setEjbConnectValue(ejbConnectValue);
		DtoConnect connect = new DtoConnect();
		connect.create(DtoConnect.USE_STATELESS_AND_STATEFUL_SB);
		connect.inserts(new ArrayList(Arrays.asList(root("R1", null, "C11", "C12"), root("R2", null, "C21"), root("R3", null))), null);
		assertEquals(3, connect.count(new Filter(1), CHILD));

		Filter f = new Filter(1);
		f.createFetchResult(ROOT);
		f.createFetchResult(CHILD);
		ArrayList roots = new DtoSqlFetcher(connect, f).all();
		assertEquals(3, roots.size());
		assertEquals("[C11, C12]", DtoFetchTest.childIds((DtoBase) roots.get(0)));
		assertEquals("[C21]", DtoFetchTest.childIds((DtoBase) roots.get(1)));
		connect.remove();
		try {
			connect.SQLMore();
			fail("the stateful bean is removed");
		} catch(Exception expected) {
		}
	}

	@After
	public void direct() throws Exception {
		DataSourceCfgs.instance().getDsCfgForDtoGroup(1).setEjbConnectValue(2);
	}

	@Test
	public void ejbLocal() throws Exception {
		writeCountAndFetchThroughBeans(1);
	}

	@Test
	public void ejbRemote() throws Exception {
		writeCountAndFetchThroughBeans(0);
	}
}

/*
 * Uses an H2 in-memory database that DB_CLOSE_DELAY=-1 keeps alive between the helper connections.
 * It builds versioned creator factories of group 3, with tables GRP_A and GRP_B, and checks when
 * DtoGroupUtil.init creates or extends tables, what version it records in the info file and that
 * the group's ejb connect value stays 1.
 */
package com.melvitro.dto;

import static org.junit.Assert.*;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

public class DtoGroupUtilTest {

	private static final String URL = "jdbc:h2:mem:alvilio;DB_CLOSE_DELAY=-1";
	private static final File INFO = new File("target/DtoInfo/Dtos-GroupTest.properties");

	/**
	 * Every column is VARCHAR(40); only GRP_A's columns change between versions.
	 */
	private static DtoCreatorFac group(int version, String... aColumns) {
		String[] types = new String[aColumns.length];
		java.util.Arrays.fill(types, "VARCHAR(40)");
		return new DtoCreatorFac(3, "GroupTest", version, new DTOBaseHandle[] {
				new DTOBaseHandle(3, 0, "GRP_A", aColumns, types),
				new DTOBaseHandle(3, 1, "GRP_B", new String[] { "ID" }, new String[] { "VARCHAR(40)" }) });
	}

	/** column names of the table, empty when it does not exist */
	private static String columns(String table) throws Exception {
		TreeSet cols = new TreeSet();
		try(Connection con = DriverManager.getConnection(URL, "sa", "")) {
			// H2 keeps unquoted names in upper case in schema PUBLIC, so the table names are given
			// that way.
			ResultSet rs = con.getMetaData().getColumns(null, "PUBLIC", table, null);
			while(rs.next()) cols.add(rs.getString("COLUMN_NAME"));
		}
		return cols.toString();
	}

	private static void drop(String table) throws Exception {
		try(Connection con = DriverManager.getConnection(URL, "sa", "")) {
			con.createStatement().execute("DROP TABLE IF EXISTS " + table);
		}
	}

	private static String recordedVersion() throws Exception {
		Properties p = new Properties();
		try(FileInputStream in = new FileInputStream(INFO)) {
			p.load(in);
		}
		return p.getProperty("DtoBuildVersion");
	}

	@Test
	public void initCreatesTablesOnceForEachVersion() throws Exception {
		// With no info file and no tables, no version is recorded yet.
		INFO.delete();
		drop("GRP_A");
		drop("GRP_B");
		DataSourceCfgs.instance().getDsCfgForDtoGroup(3).setEjbConnectValue(1);

		DtoCreatorFac v1 = group(1, "ID", "NAME");
		// init with false registers the factory but creates no table.
		DtoGroupUtil.init(v1, false);
		assertSame(v1, DtoGroupCreatorFac.getCreatorFac(3));
		assertEquals("[]", columns("GRP_A"));

		DtoGroupUtil.init(v1);
		assertEquals("[ID, NAME]", columns("GRP_A"));
		assertEquals("[ID]", columns("GRP_B"));
		assertEquals("1", recordedVersion());
		assertEquals(1, DataSourceCfgs.instance().getDsCfgForDtoGroup(3).getEjbConnectValue());

		drop("GRP_B");
		// Version 1 is already recorded, so the dropped GRP_B is not created again; init(v1, true,
		// true) recreates it.
		DtoGroupUtil.init(v1);
		assertEquals("[]", columns("GRP_B"));
		DtoGroupUtil.init(v1, true, true);
		assertEquals("[ID]", columns("GRP_B"));

		// Version 2 adds column EXTRA to GRP_A and records "2".
		DtoGroupUtil.init(group(2, "ID", "NAME", "EXTRA"));
		assertEquals("[EXTRA, ID, NAME]", columns("GRP_A"));
		assertEquals("2", recordedVersion());
		assertEquals(1, DataSourceCfgs.instance().getDsCfgForDtoGroup(3).getEjbConnectValue());

		try {
			// A column name with a space fails, and the recorded version stays 2.
			DtoGroupUtil.init(group(3, "ID", "NAME", "EXTRA", "BAD NAME"));
			fail("BAD NAME is no column name");
		} catch(Exception expected) {
		}
		assertEquals("2", recordedVersion());
	}
}

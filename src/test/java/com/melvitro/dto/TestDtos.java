/*
 * Builds a three-table DTO group for tests: ROOTS, CHILDS and the master data table MASTERS, each
 * declared with column names and SQL types. The static block links CHILD to ROOTS and ROOT to
 * MASTERS and flags MASTER as master data. reset() registers the group through DtoGroupUtil and
 * deletes every row of each of its handles. dto() and root() build filled DTOs for test data.
 */
package com.melvitro.dto;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.util.DtoHandleUtil;

/** the dto group of the tests: ROOTS with CHILDS, ROOTS refer to the master data MASTERS */
public class TestDtos {

	public static final DTOBaseHandle ROOT = new DTOBaseHandle(1, 0, "ROOTS",
			new String[] { "ID", "NAME", "MASTER_ID" }, new String[] { "VARCHAR(40)", "VARCHAR(80)", "VARCHAR(40)" });
	public static final DTOBaseHandle CHILD = new DTOBaseHandle(1, 1, "CHILDS",
			new String[] { "ID", "ROOT_ID", "TEXT" }, new String[] { "VARCHAR(40)", "VARCHAR(40)", "VARCHAR(80)" });
	public static final DTOBaseHandle MASTER = new DTOBaseHandle(1, 2, "MASTERS",
			new String[] { "ID", "LABEL" }, new String[] { "VARCHAR(40)", "VARCHAR(80)" });
	public static final DtoCreatorFac GROUP = new DtoCreatorFac(1, "TestGroup", 1, new DTOBaseHandle[] { ROOT, CHILD, MASTER });

	static {
		CHILD.getVecForeign().add(new ForeignHolder(1, 0, "ROOTS"));
		ROOT.getVecForeign().add(new ForeignHolder(2, 2, "MASTERS"));
		MASTER.setStammDatenDto(true);
	}

	/** registers the group, creates its tables and empties them */
	public static void reset() throws Exception {
		DtoGroupUtil.init(GROUP, true, true);
		for(DTOBaseHandle h : GROUP.getDtoCreators()) new DtoHandleUtil().deleteAll(h, "empty-it");
	}

	public static DtoBase dto(DTOBaseHandle handle, Object... values) {
		DtoBase dto = handle.createDto();
		// Values are assigned by position, so dto(ROOT, "r1", "name r1", "m1") sets ID, NAME and
		// MASTER_ID in that order.
		for(int i = 0; i < values.length; i++) dto.setValue(i, values[i]);
		return dto;
	}

	/** a root with its children */
	public static DtoBase root(String id, String master, String... childIds) {
		DtoBase root = dto(ROOT, id, "name " + id, master);
		// Each child gets the root's id as ROOT_ID, so root("r1", "m1", "c1") adds child c1 with
		// ROOT_ID "r1" and TEXT "text c1".
		for(String c : childIds) root.addOrSetDto(dto(CHILD, c, id, "text " + c));
		return root;
	}
}

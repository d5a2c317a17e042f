package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;

import java.io.Serializable;
import java.util.Vector;

/**
 * One dto type that a Filter fetches, with its conditions and order.
 */
public class FilterElement implements Serializable {

	private DTOBaseHandle handle;
	/** Object[] { Integer column, String operator, Object value } */
	private Vector conditions = new Vector();
	/** int[] { column, 1 = ascending / 0 = descending } */
	private Vector orderBy = new Vector();
	private boolean distinct = false;
	private boolean avoidAutoOrderBy = false;

	public FilterElement(DTOBaseHandle handle) {
		this.handle = handle;
	}

	public DTOBaseHandle getDTOBaseUtil() { return handle; }

	/** column operator value, e.g. (1, "=", "Maier") or (2, "IS NULL", null); all conditions of a filter are and-ed */
	public void addCondition(int column, String operator, Object value) {
		conditions.add(new Object[] { Integer.valueOf(column), operator, value });
	}

	public Vector getConditions() { return conditions; }

	public void createOrderBy(int column, boolean ascending) {
		orderBy.add(new int[] { column, ascending ? 1 : 0 });
	}

	public Vector getOrderBy() { return orderBy; }
	public boolean isOrderBy() { return orderBy.size() > 0; }

	public boolean isDistinct() { return distinct; }
	public void setDistinct(boolean distinct) { this.distinct = distinct; }

	public boolean isAvoidAutoOrderBy() { return avoidAutoOrderBy; }
	public void setAvoidAutoOrderBy(boolean avoidAutoOrderBy) { this.avoidAutoOrderBy = avoidAutoOrderBy; }
}

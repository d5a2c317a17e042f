/*
 * Holds one row of a dto type: an array of column values sized by the handle's column count, plus
 * a list of child dtos. addOrSetDto replaces a child of equal type and primary key instead of
 * adding a second one. toStringDto prints the row and then its children recursively.
 */
package com.melvitro.dto.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One row of a dto type, with the child dtos attached to it.
 */
public class DtoBase implements Serializable {

	private DTOBaseHandle handle;
	private Object[] values;
	private ArrayList dtos = new ArrayList();
	private Object extObj = null;

	public DtoBase(DTOBaseHandle handle) {
		this.handle = handle;
		// Valid column indexes run from 0 to the column count minus 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		values = new Object[handle.getColumnNames().length];
	}

	public DTOBaseHandle getHandle() { return handle; }
	public int getDtoGroupIndex() { return handle.getDtoGroupIndex(); }
	public int getDtoDictIndex() { return handle.getDtoDictIndex(); }

	public Object getValue(int index) { return values[index]; }
	public Object getDtoValue(int index) { return getValue(index); }
	public void setValue(int index, Object value) { values[index] = value; }

	/** the attached child dtos */
	public ArrayList getDtos() { return dtos; }

	/** attaches dto, replacing an attached dto of the same type and primary key */
	public void addOrSetDto(DtoBase dto) {
		for(int i = 0; i < dtos.size(); i++) {
			DtoBase old = (DtoBase) dtos.get(i);
			// Keys are compared as text, so Integer 5 matches "5", and two null keys match because
			// both become "null".
			if(old.getDtoDictIndex() == dto.getDtoDictIndex() && String.valueOf(old.getValue(0)).equals(String.valueOf(dto.getValue(0)))) {
				dtos.set(i, dto);
				return;
			}
		}
		dtos.add(dto);
	}

	public Object getExtObj() { return extObj; }
	public void setExtObj(Object extObj) { this.extObj = extObj; }

	public String toStringDto(boolean withValues, boolean withDtos) {
		StringBuffer sb = new StringBuffer(handle.getTableName());
		// Without values only column 0 is printed. With children the output looks like
		// PATIENT[P-Ann, Ann] {VISIT[V-Ann, P-Ann, first visit of Ann]}.
		sb.append(withValues ? Arrays.asList(values).toString() : "[" + values[0] + "]");
		if(withDtos) {
			for(int i = 0; i < dtos.size(); i++) sb.append(" {").append(((DtoBase) dtos.get(i)).toStringDto(withValues, true)).append("}");
		}
		return sb.toString();
	}
}

package com.melvitro.dto.base;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Describes one dto type of a dto group and its table: column 0 is the
 * String primary key, the foreign keys are ForeignHolders.
 */
public class DTOBaseHandle implements Serializable {

	private int dtoGroupIndex;
	private int dtoDictIndex;
	private String tableName;
	private String[] columnNames;
	/** SQL types of the columns as used in CREATE TABLE, e.g. VARCHAR(40) */
	private String[] columnTypes;
	private Vector vecForeign = new Vector();
	private boolean stammDatenDto = false;
	private transient Logger outPutListener = null;

	public DTOBaseHandle(int dtoGroupIndex, int dtoDictIndex, String tableName, String[] columnNames, String[] columnTypes) {
		this.dtoGroupIndex = dtoGroupIndex;
		this.dtoDictIndex = dtoDictIndex;
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	/** creates a dto of this type */
	public DtoBase createDto() {
		return new DtoBase(this);
	}

	public int getDtoGroupIndex() { return dtoGroupIndex; }
	public int getDtoDictIndex() { return dtoDictIndex; }
	public String getTableName() { return tableName; }
	public String[] getColumnNames() { return columnNames; }
	public String[] getColumnTypes() { return columnTypes; }

	/** Vector of ForeignHolder */
	public Vector getVecForeign() { return vecForeign; }

	/** master data: the fetcher keeps these across root rows */
	public boolean isStammDatenDto() { return stammDatenDto; }
	public void setStammDatenDto(boolean stammDatenDto) { this.stammDatenDto = stammDatenDto; }

	/** receives the SQL of this type at level fine */
	public Logger getOutPutListener() { return outPutListener; }
	public void setOutPutListener(Logger outPutListener) { this.outPutListener = outPutListener; }
}

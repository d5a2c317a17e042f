package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * A foreign key of a dto type: its column myIndex holds the primary key of a
 * dto of the type dtoDictIndex (the parent).
 */
public class ForeignHolder implements Serializable {

	private int myIndex;
	private int dtoDictIndex;
	private String dtoName;

	public ForeignHolder(int myIndex, int dtoDictIndex, String dtoName) {
		this.myIndex = myIndex;
		this.dtoDictIndex = dtoDictIndex;
		this.dtoName = dtoName;
	}

	public int getMyIndex() { return myIndex; }
	public int getDtoDictIndex() { return dtoDictIndex; }
	public String getDtoName() { return dtoName; }
}

/*
 * Bundles one dto group's number, name, version and type handles. The constructor puts each handle
 * at the slot of its own dto dict index.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.Arrays;
import java.util.Vector;

/**
 * Describes one dto group: index, name, build version and the handles of its
 * dto types by dto dict index.
 */
public class DtoCreatorFac {

	private int dtoGroup;
	private String dtoGroupName;
	private int dtoGroupVersion;
	private DTOBaseHandle[] dtoCreators;

	public DtoCreatorFac(int dtoGroup, String dtoGroupName, int dtoGroupVersion, DTOBaseHandle[] handles) {
		this.dtoGroup = dtoGroup;
		this.dtoGroupName = dtoGroupName;
		this.dtoGroupVersion = dtoGroupVersion;
		dtoCreators = new DTOBaseHandle[handles.length];
		// Dict indexes must be 0 to n-1 without repeats: an index of n or more throws, and a
		// repeated index leaves another slot null. For example, handles with indexes 1 and 0 end
		// up as [index 0, index 1].
		for(int i = 0; i < handles.length; i++) dtoCreators[handles[i].getDtoDictIndex()] = handles[i];
	}

	public int getDtoGroup() { return dtoGroup; }
	public String getDtoGourpName() { return dtoGroupName; }
	public int getDtoGroupVersion() { return dtoGroupVersion; }
	public DTOBaseHandle[] getDtoCreators() { return dtoCreators; }
	/**
	 * Returns a new Vector each call, while getDtoCreators hands out the array itself.
	 */
	public Vector getDtoHandlesAsVec() { return new Vector(Arrays.asList(dtoCreators)); }
}

package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DTOBaseHandle;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * Names the dependent dto types whose rows are deleted along with a dto
 * (rows whose foreign key points at it, recursively down these types).
 */
public class DeleteHandle implements Serializable {

	private Vector dtoHandles;

	public DeleteHandle(DTOBaseHandle... dependents) {
		dtoHandles = new Vector(Arrays.asList(dependents));
	}

	/** Vector of DTOBaseHandle */
	public Vector getDtoHandles() { return dtoHandles; }
}

/*
 * A static, synchronized map from group number to DtoCreatorFac. Registering a group number again
 * replaces the earlier factory, and an unknown group gives null.
 */
package com.melvitro.dto.base.creator;

import java.util.HashMap;

/**
 * Registry of the dto groups.
 */
public class DtoGroupCreatorFac {

	private static HashMap creatorFacs = new HashMap();

	public static synchronized void registerDtoGroupCreatorFac(DtoCreatorFac creatorFac) {
		creatorFacs.put(Integer.valueOf(creatorFac.getDtoGroup()), creatorFac);
	}

	public static synchronized DtoCreatorFac getCreatorFac(int dtoGroup) {
		return (DtoCreatorFac) creatorFacs.get(Integer.valueOf(dtoGroup));
	}
}

/*
 * Heap in use, total minus free memory, in whole megabytes rounded down.
 */
package com.melvitro.dto.base;

public class Utilities {

	/** used heap in MB */
	public static long usedMemoryM() {
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
	}
}

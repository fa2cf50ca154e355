/*
 * Stand-in for the VM's resource manager, which a standard VM does not
 * have. It hands out the one MemorySpaceAdapter that the stand-in holds.
 */
package com.ibm.pvc.resman;

/**
 * Gives the adapter of the VM's memory spaces.
 */
public class ResourceManager {

	static MemorySpaceAdapter adapter = new MemorySpaceAdapter();

	/**
	 * Returns the adapter of the VM's memory spaces.
	 */
	public static MemorySpaceAdapter getMemorySpaceAdapter() {
		return adapter;
	}

}

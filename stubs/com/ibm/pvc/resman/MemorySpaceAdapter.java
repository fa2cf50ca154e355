/*
 * Stand-in for the VM's memory-space manager. A standard VM has one
 * heap that every thread allocates in: this reports that one space.
 */
package com.ibm.pvc.resman;

/**
 * Tells which memory space a thread allocates in.
 */
public class MemorySpaceAdapter {

	/**
	 * Returns the memory space the thread allocates in: the heap,
	 * with its maximum size.
	 */
	public Object getCurrentMemorySpaceFor(Thread thread) {
		return "heap(" + (Runtime.getRuntime().maxMemory() >> 20) + "M)";
	}

}

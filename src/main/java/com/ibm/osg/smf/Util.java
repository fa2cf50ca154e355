package com.ibm.osg.smf;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting and padding helpers of the console.
 */
public class Util {

	/**
	 * Sorts Strings, Threads or ThreadGroups by name; nulls go last.
	 */
	public static void sort(Object[] array) {
		Arrays.sort(array, new Comparator() {
			public int compare(Object a, Object b) {
				if (a == null || b == null)
					return (a == null ? 1 : 0) - (b == null ? 1 : 0);
				return name(a).compareTo(name(b));
			}
		});
	}

	static String name(Object o) {
		if (o instanceof Thread)
			return ((Thread) o).getName();
		if (o instanceof ThreadGroup)
			return ((ThreadGroup) o).getName();
		return o.toString();
	}

	/**
	 * Sorts service references from start to end, the highest
	 * service.ranking first, the lower service.id first on a tie.
	 */
	public static void dsort(Object[] refs, int start, int end) {
		Arrays.sort(refs, start, end, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Comparable) b).compareTo(a);
			}
		});
	}

	/**
	 * Returns the String of o padded with spaces to the given width.
	 */
	public static String toString(Object o, int width) {
		StringBuffer sb = new StringBuffer(String.valueOf(o));
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}

}

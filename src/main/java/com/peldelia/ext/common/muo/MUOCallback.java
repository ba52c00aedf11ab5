/*
 * Callback whose single run method returns any value and may throw any Throwable.
 */
package com.peldelia.ext.common.muo;

public interface MUOCallback {
	public Object run() throws Throwable;
}

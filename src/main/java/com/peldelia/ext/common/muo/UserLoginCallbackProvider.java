/*
 * Holds one process-wide login callback in a static field, starting as a default instance;
 * setCallback replaces it for every later getCallback call.
 */
package com.peldelia.ext.common.muo;

import com.allavan.common.muo.IUserLoginCallback;
import com.peldelia.common.muo.impl.DefaultUserLoginCallback;

public class UserLoginCallbackProvider {
	private static IUserLoginCallback callback = new DefaultUserLoginCallback();

	public static IUserLoginCallback getCallback() {
		return callback;
	}

	public static void setCallback(IUserLoginCallback callback) {
		UserLoginCallbackProvider.callback = callback;
	}
}

package com.peldelia.ext.common.muo;

import com.allavan.data.datacontext.IUserObject;
import com.peldelia.common.muo.impl.MUOConfig;

/**
 * Gives the provider of the virtual user objects; the default one hands out the virtual users
 * loaded from the VirtualUserObject configuration, looked up by user type.
 */
public class CustomObjectProviderProvider {

	/**
	 * Set once at class load; with no setter, getProvider always returns this default instance.
	 */
	private static ICustomObjectProvider provider = new DefaultCustomObjectProvider();

	private CustomObjectProviderProvider() {
	}

	public static ICustomObjectProvider getProvider() {
		return provider;
	}

	private static class DefaultCustomObjectProvider implements ICustomObjectProvider {

		private static final long serialVersionUID = 1L;

		public IUserObject getVirtualUserObject(String userType) {
			// Delegates to the MUOConfig singleton on every call; nothing is cached here.
			return MUOConfig.getInstance().getVirtualUserObject(userType);
		}
	}
}

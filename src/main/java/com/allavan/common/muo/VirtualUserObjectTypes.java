package com.allavan.common.muo;

/**
 * The system virtual user types; each is the name of a group of the VirtualUserObject
 * configuration.
 */
public class VirtualUserObjectTypes {

	public static final String SERVER_USER = "server";

	public static final String WORKFLOW_USER = "workflow";

	public static final String PORTAL_USER = "portal";

	private VirtualUserObjectTypes() {
	}

	/**
	 * Exact, case-sensitive match: null and any other string, such as "Server", give false.
	 */
	public static boolean isSystemUserType(String userType) {
		return SERVER_USER.equals(userType) || WORKFLOW_USER.equals(userType) || PORTAL_USER.equals(userType);
	}
}

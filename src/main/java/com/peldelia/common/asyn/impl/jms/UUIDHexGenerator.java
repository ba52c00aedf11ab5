package com.peldelia.common.asyn.impl.jms;

import java.util.UUID;

/**
 * Generates unique 32-character hexadecimal identifiers (a random UUID without the dashes).
 */
public class UUIDHexGenerator {

	public String generate() {
		// Random UUID: 36 characters minus 4 dashes gives 32.
		return UUID.randomUUID().toString().replace("-", "");
	}
}

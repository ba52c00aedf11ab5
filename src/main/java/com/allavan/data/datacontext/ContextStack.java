package com.allavan.data.datacontext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stack of data contexts of the current request, innermost last, with the request's unique id.
 */
public class ContextStack {

	private final List<IDataContext> contexts = new ArrayList<IDataContext>();

	private String uniqueID;

	public void push(IDataContext context) {
		contexts.add(context);
	}

	public IDataContext get(int index) {
		return contexts.get(index);
	}

	public int size() {
		return contexts.size();
	}

	/**
	 * @return the id of the current request, made on first use
	 */
	public String getUniqueID() {
		// Made on first use and then kept, as a random UUID with its four dashes removed: 36
		// characters become 32.
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString().replace("-", "");
		}
		return uniqueID;
	}
}

/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fully qualified name of a node, e.g. "/a/b".
 */
public class Fqn {

	/**
	 * Has no toString, unlike JBoss Cache's Fqn, which prints as "/a/b".
	 */
	private final List<String> elements;

	private Fqn(List<String> elements) {
		this.elements = Collections.unmodifiableList(elements);
	}

	public static Fqn fromString(String fqn) {
		List<String> elements = new ArrayList<String>();
		if (fqn != null) {
			for (String element : fqn.split("/")) {
				if (element.length() > 0) {
					elements.add(element);
				}
			}
		}
		return new Fqn(elements);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Fqn && ((Fqn) obj).elements.equals(elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}
}

/*
 * Holds the three change lists given at construction and returns the same arrays each time they
 * are asked for.
 */
package com.peldelia.ext.runtime.resource.model;

/**
 * A fixed set of added, modified and removed model resources.
 */
public class ResourceCollection implements IResourceCollection {

	private static final IModelResource[] NONE = new IModelResource[0];

	private final IModelResource[] added;

	private final IModelResource[] modified;

	private final IModelResource[] removed;

	public ResourceCollection(IModelResource[] added, IModelResource[] modified, IModelResource[] removed) {
		// A null list becomes the shared empty array, so callers can loop over any of the three
		// without a null check; that one empty array serves every instance.
		this.added = added == null ? NONE : added;
		this.modified = modified == null ? NONE : modified;
		this.removed = removed == null ? NONE : removed;
	}

	public IModelResource[] addedModel() {
		return added;
	}

	public IModelResource[] modifiedModel() {
		return modified;
	}

	public IModelResource[] removedModel() {
		return removed;
	}
}

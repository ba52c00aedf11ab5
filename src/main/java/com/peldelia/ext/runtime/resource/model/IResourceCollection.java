package com.peldelia.ext.runtime.resource.model;

/**
 * The model resources added, modified and removed in one change.
 */
public interface IResourceCollection {

	/**
	 * ResourceCollection gives empty arrays here, never null.
	 */
	public IModelResource[] addedModel();

	public IModelResource[] modifiedModel();

	public IModelResource[] removedModel();
}

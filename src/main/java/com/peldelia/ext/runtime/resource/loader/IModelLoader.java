package com.peldelia.ext.runtime.resource.loader;

import com.peldelia.ext.runtime.resource.model.IResourceCollection;

/**
 * Loads the model resources of contributions that were added, modified or removed.
 */
public interface IModelLoader {

	public boolean isSupportLazyLoading();

	/**
	 * Receives the added, modified and removed resources of one change together.
	 */
	public void load(IResourceCollection resources);
}

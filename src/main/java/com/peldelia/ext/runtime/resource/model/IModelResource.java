package com.peldelia.ext.runtime.resource.model;

import com.allavan.runtime.resource.ContributionMetaData;

/**
 * A model file of a contribution.
 */
public interface IModelResource {

	/**
	 * The owning contribution; ModelResource's toString copes with a null one.
	 */
	public ContributionMetaData getOwnerContribution();

	/**
	 * @return the path of the resource file
	 */
	public String getPath();
}

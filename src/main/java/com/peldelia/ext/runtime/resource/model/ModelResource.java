/*
 * An immutable value that pairs a contribution's metadata with a resource path, as the concrete
 * model resource.
 */
package com.peldelia.ext.runtime.resource.model;

import com.allavan.runtime.resource.ContributionMetaData;

/**
 * A model file owned by a contribution.
 */
public class ModelResource implements IModelResource {

	private final ContributionMetaData ownerContribution;

	private final String path;

	public ModelResource(ContributionMetaData ownerContribution, String path) {
		this.ownerContribution = ownerContribution;
		this.path = path;
	}

	public ContributionMetaData getOwnerContribution() {
		return ownerContribution;
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		// Prints the contribution's name rather than the whole metadata, and null when there is no
		// owner.
		return "ModelResource[contribution=" + (ownerContribution == null ? null : ownerContribution.getName())
				+ ", path=" + path + "]";
	}
}

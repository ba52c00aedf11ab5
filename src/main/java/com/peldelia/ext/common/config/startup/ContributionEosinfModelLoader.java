/*
 * Keeps contribution configuration in step with changes to a contribution's model resources.
 * Resources the collection reports as added are registered and loaded, modified ones are reloaded
 * and reapplied, and removed ones are unloaded and unregistered. Each resource is handled in its
 * own try block, so a failure is logged as a warning and the remaining resources are still
 * processed. The three lists are handled in that fixed order: added, updated, removed.
 */
package com.peldelia.ext.common.config.startup;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.config.impl.ConfigurationHelper;
import com.peldelia.common.config.impl.ConfigurationRegister;
import com.peldelia.ext.runtime.resource.loader.IModelLoader;
import com.peldelia.ext.runtime.resource.model.IModelResource;
import com.peldelia.ext.runtime.resource.model.IResourceCollection;

public class ContributionEosinfModelLoader implements IModelLoader {

	private static Logger log = TraceLoggerFactory.getLogger(ContributionEosinfModelLoader.class); 
	
	public boolean isSupportLazyLoading() {
		return false;
	}

	/**
	 * Call for Contribution add | update | remove eosinf config.
	 */
	public void load(IResourceCollection modelResource) {
		long begin = System.currentTimeMillis();
		log.debug("ContributionEosinfModelLoader load begin.");
		
		IModelResource[] addedResources = modelResource.addedModel();
		IModelResource[] updatedResources = modelResource.modifiedModel();
		IModelResource[] removedResources = modelResource.removedModel();
		
		// Work is keyed by the owning contribution's name rather than by the resource, so two
		// resources of one contribution register and load under the same name.
		for (IModelResource resource : addedResources) {
			try {
				String contributionName = resource.getOwnerContribution().getName();
				ConfigurationRegister.registeContributionConfig(contributionName, resource.getPath());
				// The resource path is registered before the contribution's configuration is
				// fetched and given an initial load.
				Configuration[] configs = new Configuration[]{ConfigurationFactory.getContributionConfiguration(contributionName)};
				ConfigurationHelper.initLoad(configs, ConfigurationHelper.CONTRIBUTION);
			} catch(Exception e) {
				log.warn("ContributionEosinfModelLoader add[Resource={0}] error!", new Object[]{resource}, e);
			}
		}
		for (IModelResource resource : updatedResources) {
			try {
				String contributionName = resource.getOwnerContribution().getName();
				Configuration config = ConfigurationFactory.getContributionConfiguration(contributionName);
				// The configuration's own reload runs before reloadAndApply pushes the result out.
				config.reload();
				Configuration[] configs = new Configuration[]{config};
				ConfigurationHelper.reloadAndApply(configs, ConfigurationHelper.CONTRIBUTION);
			} catch(Exception e) {
				log.warn("ContributionEosinfModelLoader update[Resource={0}] error!", new Object[]{resource}, e);
			}
		}
		for (IModelResource resource : removedResources) {
			try {
				String contributionName = resource.getOwnerContribution().getName();
				Configuration[] configs = new Configuration[]{ConfigurationFactory.getContributionConfiguration(contributionName)};
				// The configuration is fetched and unloaded while the contribution is still
				// registered; unregistering comes last, reversing the add path.
				ConfigurationHelper.unLoad(configs, ConfigurationHelper.CONTRIBUTION);
				ConfigurationRegister.unRegisteContributionConfig(contributionName);
			} catch(Exception e) {
				log.warn("ContributionEosinfModelLoader remove[Resource={0}] error!", new Object[]{resource}, e);
			}
		}

		// Logs the elapsed milliseconds measured from the start of this load call.
		log.debug("ContributionEosinfModelLoader load end.({0})", new Object[]{(System.currentTimeMillis()-begin)});
	}

}

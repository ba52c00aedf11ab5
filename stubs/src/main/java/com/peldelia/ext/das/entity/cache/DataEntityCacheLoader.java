/* Stand-in for the data-entity cache loader of the data-access engine (loads the rows of the configured data entity): that engine is not part of this code. This plain loader keeps what the cache hands it and loads it back, as the business-logic stand-in does. */
package com.peldelia.ext.das.entity.cache;

import com.peldelia.ext.engine.component.cache.BizLogicCacheLoader;

public class DataEntityCacheLoader extends BizLogicCacheLoader {
}

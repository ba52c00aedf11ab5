/* Stand-in for the named-SQL cache loader of the data-access engine (loads entries through the configured load-one/load-all SQL ids): that engine is not part of this code. This plain loader keeps what the cache hands it and loads it back, as the business-logic stand-in does. */
package com.peldelia.ext.das.sql.cache;

import com.peldelia.ext.engine.component.cache.BizLogicCacheLoader;

public class NamingSqlCacheLoader extends BizLogicCacheLoader {
}

/*
 * Checks that DataContextManager.current() is kept per thread. The same thread always gets the
 * same manager and the same context stack id, while another thread gets a separate manager with no
 * MUO data context. reset clears the data context, empties the stack and gives the stack a new
 * unique id.
 */
package com.allavan.data.datacontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class DataContextManagerTest {

	@Test
	public void oneManagerPerThreadAndResetClearsIt() throws Exception {
		final DataContextManager mine = DataContextManager.current();
		mine.setMUODataContext(new MUODataContext(new UserObject()));
		String requestId = mine.getContextStack().getUniqueID();
		assertSame(mine, DataContextManager.current());
		assertEquals(requestId, DataContextManager.current().getContextStack().getUniqueID());

		ExecutorService other = Executors.newSingleThreadExecutor();
		// The callable runs on a fresh pool thread; an assertion failing inside it reaches this
		// thread through get() as an ExecutionException.
		DataContextManager theirs = other.submit(new Callable<DataContextManager>() {
			public DataContextManager call() {
				assertNull(DataContextManager.current().getMUODataContext());
				return DataContextManager.current();
			}
		}).get();
		other.shutdown();
		assertNotSame(mine, theirs);

		mine.reset();
		assertNull(mine.getMUODataContext());
		assertEquals(0, mine.getContextStack().size());
		assertFalse(requestId.equals(mine.getContextStack().getUniqueID()));
	}
}

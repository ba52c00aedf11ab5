/*
 * Wraps an IConfigHandler so each config operation runs with the thread context class loader set
 * to the loader of this class, and the old loader is put back in a finally block even if the
 * handler throws. Every operation does nothing when the handler is null, and load then returns
 * null. confirm runs doSave and then doApply on the same model.
 */
package com.allavan.common.config.mbean;

public class Config<M extends IConfigModel> implements ConfigMBean<M> {

	/**
	 * May be null, and every method checks it before delegating.
	 */
	private IConfigHandler<M> _handler;
	
	public Config(IConfigHandler<M> handler) {
		_handler = handler;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.allavan.common.config.mbean.ConfigMBean#load()
	 */
	public M load() {
		// Saved first so the finally block can restore the caller's loader.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// 确保能加载到handler本身的加载器
			Thread.currentThread().setContextClassLoader(Config.class.getClassLoader());
			if (_handler != null) {
				return _handler.doLoad();
			}
			return null;
		} finally {
			// 恢复当前线程的加载器
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.allavan.common.config.mbean.ConfigMBean#save()
	 */
	public void save(M model) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// 确保能加载到handler本身的加载器
			Thread.currentThread().setContextClassLoader(Config.class.getClassLoader());
			if (_handler != null) {
				_handler.doSave(model);
			}
		} finally {
			// 恢复当前线程的加载器
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.allavan.common.config.mbean.ConfigMBean#apply()
	 */
	public void apply(M model) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// 确保能加载到handler本身的加载器
			Thread.currentThread().setContextClassLoader(Config.class.getClassLoader());
			if (_handler != null) {
				_handler.doApply(model);
			}
		} finally {
			// 恢复当前线程的加载器
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.allavan.common.config.mbean.ConfigMBean#confirm()
	 */
	public void confirm(M model) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// 确保能加载到handler本身的加载器
			Thread.currentThread().setContextClassLoader(Config.class.getClassLoader());
			if (_handler != null) {
				// Save runs before apply, so an exception from doSave skips doApply.
				_handler.doSave(model);
				_handler.doApply(model);
			}
		} finally {
			// 恢复当前线程的加载器
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

}

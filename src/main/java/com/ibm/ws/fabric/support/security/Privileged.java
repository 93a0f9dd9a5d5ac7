package com.ibm.ws.fabric.support.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Actions run with the rights of this code rather than those of its callers.
 */
public final class Privileged {

	private Privileged() {
	}

	/**
	 * @param cls a class
	 * @return the class loader of the class
	 */
	public static ClassLoader getClassLoader(final Class cls) {
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
			public ClassLoader run() {
				return cls.getClassLoader();
			}
		});
	}
}

package com.ibm.ws.fabric.modelstore.session.proxy;

import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the instances a session hands out: proxies that are IPersistedInternal plus the
 * interfaces the family binds to the instance's type, and that forward to the instance state.
 */
public final class ThingBuilder {
	private final MetadataForInstanceAccess _metadata;
	private final InterfaceFamily _family;

	private ThingBuilder(MetadataForInstanceAccess metadata, InterfaceFamily family) {
		_metadata = metadata;
		_family = family;
	}

	/**
	 * @param metadata the session's metadata
	 * @param family the session's interface family
	 * @return the builder
	 */
	public static ThingBuilder create(MetadataForInstanceAccess metadata, InterfaceFamily family) {
		return new ThingBuilder(metadata, family);
	}

	/**
	 * @param existing the proxy the session holds for the id, or null
	 * @param persisted the instance state
	 * @param type the requested type
	 * @return existing, bound to persisted, when it has every interface needed; else a new proxy
	 */
	public IPersistedInternal build(IPersistedInternal existing, PersistedImpl persisted, CUri type) {
		Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		ifaces.add(IPersistedInternal.class);
		ifaces.addAll(_family.interfacesFor(pickMoreSpecificType(persisted.getType(), type)));
		if (null != existing && Arrays.asList(existing.getClass().getInterfaces()).containsAll(ifaces)) {
			((Handler) Proxy.getInvocationHandler(existing))._target = persisted;
			return existing;
		}
		Class<?>[] all = ifaces.toArray(new Class<?>[ifaces.size()]);
		return (IPersistedInternal) Proxy.newProxyInstance(all[all.length - 1].getClassLoader(), all,
				new Handler(persisted));
	}

	/**
	 * @param existing the current type, or null
	 * @param requested the requested type
	 * @return requested when existing is null, owl:Thing or a superclass of it; else existing
	 */
	public CUri pickMoreSpecificType(CUri existing, CUri requested) {
		if (null == existing || OwlTypeUris.OWL_THING_CURI.equals(existing)) {
			return requested;
		}
		if (OwlTypeUris.OWL_THING_CURI.equals(requested) || requested.equals(existing)) {
			return existing;
		}
		return _metadata.getClassInfo(requested).getAllSuperClasses().contains(existing.asUri()) ? requested
				: existing;
	}

	/** Forwards to the instance state; equality is identity. */
	private static final class Handler implements InvocationHandler {
		private PersistedImpl _target;

		Handler(PersistedImpl target) {
			_target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				String name = method.getName();
				return "equals".equals(name) ? Boolean.valueOf(proxy == args[0])
						: "hashCode".equals(name) ? Integer.valueOf(System.identityHashCode(proxy))
								: _target.toString();
			}
			if (!method.getDeclaringClass().isInstance(_target)) {
				throw new UnsupportedOperationException(method.toString());
			}
			try {
				return method.invoke(_target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}

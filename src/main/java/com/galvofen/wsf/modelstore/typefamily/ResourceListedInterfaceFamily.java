package com.galvofen.wsf.modelstore.typefamily;

import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.ontology.binding.OntologyInterfaceBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A family read from a resource that names one interface per line (blank lines and lines
 * starting with '#' are skipped). Each interface is bound to the ontology type its
 * {@link OntologyInterfaceBinding.OntType} names. A missing resource gives an empty family.
 */
public class ResourceListedInterfaceFamily implements InterfaceFamily {
	private final Map<CUri, List<Class<?>>> _byType = new HashMap<CUri, List<Class<?>>>();

	/**
	 * @param loader loads the resource and the interfaces
	 * @param resourcePath the resource path
	 * @param namespace namespace of the instances of the family (not needed to bind the types)
	 * @throws IllegalStateException when the resource cannot be read, or names a class that
	 *         cannot be loaded or carries no binding
	 */
	public ResourceListedInterfaceFamily(ClassLoader loader, String resourcePath, URI namespace) {
		InputStream in = loader.getResourceAsStream(resourcePath);
		if (null == in) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				for (String line = reader.readLine(); null != line; line = reader.readLine()) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					Class<?> iface = Class.forName(line, false, loader);
					CUri type = OntologyInterfaceBinding.getOntTypeCUri(iface);
					if (null == type) {
						throw new IllegalStateException(line + " in " + resourcePath + " is bound to no ontology type");
					}
					if (!_byType.containsKey(type)) {
						_byType.put(type, new ArrayList<Class<?>>());
					}
					_byType.get(type).add(iface);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resourcePath, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Cannot load an interface listed in " + resourcePath, e);
		}
	}

	/** {@inheritDoc} */
	public Collection<Class<?>> interfacesFor(CUri typeUri) {
		List<Class<?>> found = _byType.get(typeUri);
		return null == found ? Collections.<Class<?>>emptyList() : found;
	}
}

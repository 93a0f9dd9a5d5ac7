package com.galvofen.wsf.modelstore.typefamily;

import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;
import java.util.Collections;

/**
 * A family that binds no interface to any type: instances are plain IThings read and written by
 * property URI.
 */
public class GenericInterfaceFamily implements InterfaceFamily {
	/** {@inheritDoc} */
	public Collection<Class<?>> interfacesFor(CUri typeUri) {
		return Collections.emptyList();
	}
}

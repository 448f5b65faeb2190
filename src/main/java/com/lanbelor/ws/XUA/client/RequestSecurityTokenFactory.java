/*
 * Creates WS-Trust client objects by loading the class named in a WSTrustConfigurationContainer
 * and calling that class's public no-argument constructor through reflection. One lazily built
 * factory is shared through getInstance. createClient keeps no state between calls, so that single
 * factory serves every configuration. Loading and construction errors are logged to the supplied
 * ArchiveLogMessage and rethrown wrapped in ClientImplLoaderException.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class is a Factory used to create instance of a WS-Trust Client depending on what the configuration prescribes
 * @see com.lanbelor.ws.XUA.client.RequestSecurityTokenClient
 * 
 *
 */


public class RequestSecurityTokenFactory {

	private static RequestSecurityTokenFactory instance;

	/**
	 * Double-checked creation: the outer null test skips the lock once the factory exists. The
	 * inner test stops a second thread that also passed the outer test from building another
	 * factory.
	 */
	public static RequestSecurityTokenFactory getInstance() {
		if (instance == null) {
			synchronized (RequestSecurityTokenFactory.class) {
				if (instance == null) {
					try {
						instance = new RequestSecurityTokenFactory();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the RequestSecurityTokenFactory: " + e.getMessage(), e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Private constructor, so getInstance is the only way to obtain a factory.
	 */
	private RequestSecurityTokenFactory() {
	}
	
	public RequestSecurityTokenClient createClient(WSTrustConfigurationContainer conf, ArchiveLogMessage l) throws ClientImplLoaderException {

		if (l.shouldLogFinest()) {
			l.addFinest("Creating an instance of: " + conf.getClassname() + " as " + conf.getDisplayName());
		}

		try {
			// The class is resolved through this factory's own class loader, so the configured
			// implementation must be visible to that loader.
			ClassLoader classLoader = this.getClass().getClassLoader();
			Class<?> clazz = classLoader.loadClass(conf.getClassname());
			Constructor<?> constructor = clazz.getConstructor();
			// The configured class must extend RequestSecurityTokenClient, because the new
			// instance is cast to that type.
			return (RequestSecurityTokenClient) constructor.newInstance((Object[]) null);
		} catch (NoSuchMethodException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		} catch (ClassNotFoundException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		} catch (IllegalArgumentException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		} catch (InstantiationException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		} catch (IllegalAccessException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		} catch (InvocationTargetException e) {
			l.addError(e.getMessage());
			throw new ClientImplLoaderException(e);
		}

	}
}

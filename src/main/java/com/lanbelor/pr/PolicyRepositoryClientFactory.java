/*
 * Builds a policy repository client from the class name in a configuration container, using
 * reflection and the public no-argument constructor. Each reflective failure caught below is
 * logged as an error and rethrown as ClientImplLoaderException.
 */
package com.lanbelor.pr;

import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PolicyRepositoryClientFactory {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static PolicyRepositoryClientFactory instance;
	
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized PolicyRepositoryClient createClient(
				PolicyRepositoryConfigurationContainer conf, ArchiveLogMessage l)
				throws ClientImplLoaderException {
			
			if (l.shouldLogFinest()){
				l.addFinest("Creating an instance of: " + conf.getClassname() 
						+ " as " + conf.getDisplay_name());
			}
			
			try {
				
				ClassLoader classLoader = getClass().getClassLoader();
				// The class is resolved through the loader that loaded this factory, so the
				// implementation must be visible to that loader.
				Class<?> clazz = classLoader.loadClass(conf.getClassname());
				Constructor<?> constructor = clazz.getConstructor();
				// A null argument array is accepted for a zero-argument constructor. The returned
				// client has not had setLogger or setContainer called. A class that is not a
				// PolicyRepositoryClient fails this cast with a ClassCastException, which none of
				// the catches below handles.
				return (PolicyRepositoryClient) constructor
						.newInstance((Object[]) null);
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

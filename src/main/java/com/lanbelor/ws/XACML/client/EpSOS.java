/*
 * Empty interface that declares no methods, constants or supertypes.
 */
package com.lanbelor.ws.XACML.client;

public interface EpSOS {
	
}

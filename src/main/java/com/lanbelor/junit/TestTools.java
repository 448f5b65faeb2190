package com.lanbelor.junit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the JUnit classes: gives access to the test resources on the class path
 */
public class TestTools {

	/**
	 * Opens a test resource
	 * 
	 * @param relativePath
	 *            The class path of the resource, e.g. "testData/request.xml"
	 * @return The open stream
	 * @throws IOException
	 *             If there is no such resource
	 */
	protected InputStream getInputStream(String relativePath) throws IOException {
		// The loader of the subclass resolves the name from the class path root, so there is no
		// leading slash.
		InputStream in = getClass().getClassLoader().getResourceAsStream(relativePath);
		// A missing resource throws instead of returning null; the caller closes the stream.
		if (in == null)
			throw new FileNotFoundException(relativePath);
		return in;
	}
}

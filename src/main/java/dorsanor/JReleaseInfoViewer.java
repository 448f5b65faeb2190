package dorsanor;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the properties of a release info class: each public getter is a property
 */
class JReleaseInfoViewer {
	/**
	 * TreeMap keeps the properties sorted by name, so the text and table outputs list them in the
	 * same order.
	 */
	private final Map<String, Object> properties = new TreeMap<String, Object>();

	/**
	 * @param releaseInfoClass
	 *            The release info class, created through its public no-arg constructor
	 * @throws Exception
	 *             If the class can not be created or a getter fails
	 */
	JReleaseInfoViewer(Class<?> releaseInfoClass) throws Exception {
		Object info = releaseInfoClass.getDeclaredConstructor().newInstance();
		for (Method m : releaseInfoClass.getMethods()) {
			String name = m.getName();
			// Skips methods with parameters and Object's own methods, so getClass never appears as
			// a "Class" property.
			if (m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class)
				continue;
			// "getVersion" becomes the key "Version". If a get and an is method give the same key,
			// the one met later in getMethods order wins.
			if (name.startsWith("get"))
				properties.put(name.substring(3), m.invoke(info));
			else if (name.startsWith("is"))
				properties.put(name.substring(2), m.invoke(info));
		}
	}

	/**
	 * Prints each property and its value
	 */
	void showText() {
		for (Map.Entry<String, Object> p : properties.entrySet())
			System.out.println(p.getKey() + ": " + p.getValue());
	}

	/**
	 * Opens a window that lists the properties; prints them where no display is available
	 */
	void showInfo() {
		if (GraphicsEnvironment.isHeadless()) {
			showText();
			return;
		}
		// Rows are copied on the calling thread, so the Swing thread never reads the map.
		final Object[][] rows = new Object[properties.size()][];
		int i = 0;
		for (Map.Entry<String, Object> p : properties.entrySet())
			rows[i++] = new Object[] { p.getKey(), p.getValue() };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Release info");
				// Closing the window disposes only this frame and leaves the JVM running.
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.add(new JScrollPane(new JTable(rows, new Object[] { "Property", "Value" })));
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}

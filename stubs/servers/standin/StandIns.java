/*
 * Entry point of the stand-ins for the outside servers the client talks to: the token service and
 * the audit record repository (port of the configured issue URI, 8888), the policy repository and
 * the decision point (port of the configured policy repository URI, 8088), plain http on 127.0.0.1.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts and stops the stand-in servers
 */
public final class StandIns {
	private static HttpServer sts, pr;

	private StandIns() {
	}

	/**
	 * Starts the stand-in servers unless they are running
	 */
	public static synchronized void start() throws Exception {
		if (sts != null)
			return;
		String path = "/SpiritIdentityProvider2/";
		sts = server(StandIn.CONF.getIssue_uri(), path + "sts", new TokenService(), path + "ARR", new AuditRepository());
		try {
			pr = server(StandIn.CONF.getPolicy_repository_uri(), path + "PolicyRepository", new PolicyRepository(),
							path + "PDP", new DecisionPoint());
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	/**
	 * Stops the stand-in servers
	 */
	public static synchronized void stop() {
		for (HttpServer s : new HttpServer[] { sts, pr })
			if (s != null)
				s.stop(0);
		sts = pr = null;
	}

	private static HttpServer server(String uri, String path1, HttpHandler h1, String path2, HttpHandler h2)
					throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(uri).getPort()), 0);
		s.createContext(path1, h1);
		s.createContext(path2, h2);
		s.start();
		return s;
	}

	/**
	 * Starts the stand-in servers and keeps them running
	 */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers running; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}

/*
 * Command-line launcher: it connects to the naming server at localhost:1099, looks up the host
 * bean's home under HostServerHome.JNDI_NAME, creates a bean and prints what StartServer returns.
 * A failure in any step prints the stack trace and a failure line.
 */
package bingo.server;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class Starter {

	public static void main(String args[]) {
		try {
		    	Hashtable props = new Hashtable();
    			props.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    			props.put("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");
    			props.put("java.naming.provider.url", "localhost:1099");

    			InitialContext initial = new InitialContext( props );

			Object objref = initial.lookup(HostServerHome.JNDI_NAME);

			// narrow is used rather than a plain cast because the lookup returns a remote
			// reference.
			HostServerHome home = (HostServerHome) PortableRemoteObject.narrow( objref, HostServerHome.class );

			HostServer server = home.create();

//			Start server.
			System.out.println(server.StartServer());
		} catch ( Exception e ) {
			e.printStackTrace();
			System.out.println( "Server failed to start\n" );
		}
	}

}

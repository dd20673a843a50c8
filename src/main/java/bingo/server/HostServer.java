package bingo.server;

/**
 * Remote interface. StartServer initialises the server and returns its ID.
 */
public interface HostServer extends javax.ejb.EJBObject
{
	//initialize server, should return the server ID
	public String StartServer() throws java.rmi.RemoteException;
}

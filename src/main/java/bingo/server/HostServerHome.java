/*
 * Remote home interface for the host bean: clients look it up under JNDI_NAME and call create to
 * get a HostServer.
 */
package bingo.server;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface HostServerHome extends EJBHome {

	// HostServer Local "JNDI namespace" name:
	public static final String COMP_NAME="java:comp/env/ejb/HostServer";
	public static final String JNDI_NAME="server/bingo/HostServer";


  public HostServer create() throws CreateException, RemoteException;


}

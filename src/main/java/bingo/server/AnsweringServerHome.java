package bingo.server;

//======== AnsweringServerHome ========================================

public interface AnsweringServerHome extends javax.ejb.EJBHome 
	{
		// JNDI names to bind the home in server applications
		final static String COMP_NAME = "java:comp/env/ejb/AnsweringServer";
		/**
		 * Same name as AnsweringServerBeanHome.JNDI_NAME.
		 */
		final static String JNDI_NAME = "server/bingo/AnsweringServer";
		
	   /**
	    * Hands back the remote AnsweringServer interface that clients call.
	    */
	   public AnsweringServer create() throws javax.ejb.CreateException, java.rmi.RemoteException;
	}

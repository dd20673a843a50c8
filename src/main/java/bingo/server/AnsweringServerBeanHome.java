package bingo.server;

public interface AnsweringServerBeanHome extends javax.ejb.EJBHome 
	{
		// JNDI names to bind the home in server applications
		final static String COMP_NAME = "java:comp/env/ejb/AnsweringServerBean";
		/**
		 * Same string as AnsweringServerHome.JNDI_NAME, so both homes resolve to one binding.
		 */
		final static String JNDI_NAME = "server/bingo/AnsweringServer";
		
	   public AnsweringServer create() throws javax.ejb.CreateException, java.rmi.RemoteException;
	}

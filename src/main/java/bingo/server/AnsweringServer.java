package bingo.server;

    /**
     * Remote view of the answering bean: clients join, read snapshots and declare bingo against a
     * snapshot ID. Every call can also fail with RemoteException from the EJB transport.
     */
    public interface AnsweringServer extends javax.ejb.EJBObject
    {
	    //register the client node in the server and return client ID
        //The implementation may interact with db.
    	public String Join() throws AnsweringServerException, java.rmi.RemoteException;
    	
	    //return a data object that contains all that happened 
        public String GetSnapshot() throws AnsweringServerException, java.rmi.RemoteException;
        
        //return the Game ID for the current game
        public int GetGameID() throws java.rmi.RemoteException;
        
    	//if the valid snapshot shows the current player has already win.
        //Server assumes the snapshot has not been changed after created.
        //If found the current player has won, the server declared 
        //him/her the current ranking, otherwise a exception is thrown. 
        public int DeclareBingo(int snapshotID, String  clientID) throws AnsweringServerException, java.util.NoSuchElementException, java.rmi.RemoteException;
    }

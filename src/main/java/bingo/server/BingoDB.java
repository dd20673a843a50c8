/*
 * Wraps JDBC access to a SQL Server bingo database: finding or creating the running game, guest
 * players, each player's card, the draw sequence and its counter, and winners. Every public method
 * opens a fresh connection through getConnection, keeps it in the shared con field, runs one batch
 * through a CallableStatement, drains its results and closes the connection through
 * closeConnection before returning. Calls on one instance have to run one at a time, because each
 * call replaces that field and then sets it to null. Failures take two paths: some methods print
 * and rethrow, while others print and return a default value (0, null or -1) that callers have to
 * check.
 */
package bingo.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class BingoDB 
{
	/**
	 * Holds the connection of the call in progress. getConnection sets it and closeConnection
	 * resets it to null, which lets the catch blocks tell whether anything is left to close.
	 */
	private Connection con = null;
	
	private final String url = "jdbc:microsoft:sqlserver://";
	private final String serverName = "bingo-db.example";
	private final String portNumber = "1433";
	private final String databaseName = "Bingo";
	/**
	 * userName and password are passed along with the URL to DriverManager in getConnection.
	 */
	private final String userName = "sa";
	private final String password = "<password>";
	private final String selectMethod = "cursor";
	
	private String getConnectionUrl()
	{
		return "jdbc:microsoft:sqlserver://bingo-db.example:1433;databaseName=Bingo;selectMethod=cursor;";
	}	
	
	/**
	 * Reads the URL from the first line of connectionurl.txt, a relative path resolved against the
	 * working directory printed below. Any failure is printed and gives the empty string; an empty
	 * file gives null, since readLine returns null at end of stream.
	 */
	private String getConnectionUrlFromFile()
	{
		String url = "";
		try{
			String curDir = System.getProperty("user.dir");
		    System.out.println("user.dir: "+curDir);
			BufferedReader br = new BufferedReader(new FileReader("connectionurl.txt"));
			url = br.readLine();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * On failure prints a message and rethrows, so no caller takes a missing connection for
	 * success.
	 */
	private Connection getConnection() throws Exception
	{
		try{
			// Loading the driver class registers it with DriverManager, so the lookup on the next
			// line can match the URL.
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
			// The connection is stored in the field as well as returned, so closeConnection can
			// close it later.
			con = DriverManager.getConnection(getConnectionUrl(),userName,password);
			if(con!=null)
			System.out.println("Connection Successful!");
		} catch (Exception e) {
			System.out.println("Database Connection Not Available");
			throw e;
		}
		return con;
	}
	
	private void closeConnection()
	{
		try{
			if(con!=null){
				con.close();
			}
			// Reached only when close succeeds or con was already null; after a failed close the
			// field keeps the old connection.
			con=null;
		}
		catch(Exception e)
		{
			System.out.println("Failed to close connection!");
			e.printStackTrace();
		}
	}
	
	
	public int CreateGame(String playerID)
	{
		//return the id of the game
		int gameID=0;
		try
		{
			con=getConnection();
			if(con!=null){
				// The INSERT yields an update count first, and SELECT @@IDENTITY then yields a
				// one-row result set, so the loop below has to step past the count to reach the
				// new id.
				CallableStatement callstmt = con.prepareCall("INSERT INTO Games(CreatedOn, CreatedBy, Started) VALUES (getdate(), ?, 1);SELECT @@IDENTITY"); 
				callstmt.setString(1,playerID);
				System.out.println("Batch statement successfully executed");
				callstmt.execute();
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                // A statement has no more results only when getMoreResults is false and
                // getUpdateCount is -1 at the same time. The loop visits each result and keeps the
                // first column of the first row of the last result set it meets. The methods below
                // repeat the same draining loop.
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs != null)
        			{
        				rs.next();
        				gameID=rs.getInt(1);
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			System.out.println("@@IDENTITY is: "+gameID);
    			closeConnection();
    			return gameID;
			}
		} 
			catch (Exception e)
			{
				// On failure the method falls through and returns 0, so callers can recognise a
				// failure only by that value.
				closeConnection();
				System.out.println("CreateGame Failed!");
			}
		return gameID;
	}
	
	public String CreateGuestPlayer() throws Exception
	{
		String playerID=null;
		ResultSet rs = null;
		try
		{			
			con=getConnection();
			if(con!=null){
				// NOCOUNT on suppresses the INSERT's update count, so the first result after
				// execute is the SELECT of the generated GUID, which is read directly without the
				// draining loop.
				CallableStatement callstmt = con.prepareCall("set nocount on;declare @newid uniqueidentifier; select @newid = NEWID();" +
						"INSERT INTO GuestPlayers (PlayerID) VALUES (@newid);set nocount off;SELECT @newid"); 
				callstmt.execute();				
    			rs = callstmt.getResultSet();
            	             	             	             	
    			if(rs!=null)
	    			{
	    				rs.next();
	    				// Converts the uniqueidentifier to its string form, which callers then
	    				// pass as the player id to SetCard, GetCard and SetWinner.
	    				playerID=rs.getObject(1).toString();
	    				System.out.print("GUID: "+rs.getObject(1).toString()+" ");
	    			}
	    			rs.close();
	    			rs=null;
	    			closeConnection();
			}
			else {
				System.out.println("Error: No active Connection");
			}
		} 
			catch (Exception e)
			{				
				// Although the method declares Exception, failures are swallowed here and the
				// method returns null.
				closeConnection();
				System.out.println("CreateGuestPlayer Failed!");
			}
		return playerID;
	}
	
	public int GetCurrentGame() throws Exception
	{
		int gameID=0;
		try{
			con=getConnection();
			if(con!=null){
				// A running game has started=1 and no StoppedOn. If none exists the batch selects
				// 0, so 0 means no current game rather than an error.
				CallableStatement callstmt = con.prepareCall("SET NOCOUNT ON;declare @gameID int;"+
						"select @gameID = GameID from Games where started=1 and stoppedon is null;\n"+
						"if @gameID is null\n"+
						"select @gameID = 0;"+
						"SET NOCOUNT OFF;select @gameID;");
				System.out.println("Batch statement successfully executed");
				callstmt.execute();
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			gameID=rs.getInt(1);
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			System.out.println("Value is: "+gameID);
    			closeConnection();
    			return gameID;
			}
		} 
		catch (Exception e)
		{
			// Unlike CreateGame, this method rethrows failures after closing the connection.
			closeConnection();
			System.out.println("GetCurrentGame Failed!");
			throw e;
		}
		return gameID;
	}
	
	public int GetCurrentGameOrCreate(String playerID)
	{
		//return gameID
		int gameID=0;
		try{
			con=getConnection();
			if(con!=null){
				// The SERIALIZABLE transaction holds range locks from the lookup until COMMIT, so
				// concurrent callers do not both see no running game and go on to insert.
				// SCOPE_IDENTITY gives the id from this INSERT only. Example: with running game 12
				// the batch returns 12 and inserts nothing; with no running game it inserts a row
				// and returns that row's new id.
				String sql = "SET NOCOUNT ON;declare @gameID int;SET TRANSACTION ISOLATION LEVEL SERIALIZABLE;\n"+
					"BEGIN TRANSACTION;\n"+					
					"select @gameID = GameID from Games where started=1 and stoppedon is null;\n"+
					"if @gameID is null\n"+
					"begin\n"+
					"INSERT INTO Games(CreatedOn, CreatedBy, Started) VALUES (getdate(), ?, 1);\n"+					
					"select @gameID = SCOPE_IDENTITY();\n"+
					"end\n"+
					"COMMIT\n"+
					"SET NOCOUNT OFF;select @gameID;";				
				CallableStatement callstmt = con.prepareCall(sql);
				callstmt.setString(1,playerID);			
				callstmt.execute();
				System.out.println("Batch statement successfully executed");
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			gameID=rs.getInt(1);
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			System.out.println("Current Game ID is: "+gameID);
    			closeConnection();
    			return gameID;
			}
		} 
		catch (Exception e){
				// Failures return 0, the same value GetCurrentGame uses for no running game.
				closeConnection();
				System.out.println("GetCurrentGameOrCreate Failed!");
		}
		return gameID;
	}

	public void StoreSequence(String sequence, int currentGame) throws Exception
	{
		try{
			con=getConnection();
			if(con!=null){
				// Creates the draws row with CurrentDraw at 0. SetCounter later advances that
				// value and GetCurrentDraw reads it back.
				CallableStatement callstmt = con.prepareCall("INSERT INTO GameDraws(GameID, Draws, CurrentDraw, CreatedOn) VALUES (?, ?, 0, getdate());"); 
				callstmt.setInt(1,currentGame);
				callstmt.setString(2,sequence);

				callstmt.execute();
				closeConnection();
			}
			else
				System.out.println("Error: No active Connection");
		} 
		catch (Exception e)
		{   
			if(con!=null && !con.isClosed()){
				closeConnection();
			}
			System.out.println("StoreSequence Failed!");
			e.printStackTrace();
			throw e;
		}
	}
	
	public void SetCounter(int count, int currentGame) throws Exception
	{
		try
		{
			con=getConnection();
			if(con!=null){
				CallableStatement callstmt = con.prepareCall("Update GameDraws SET CurrentDraw = ? WHERE GameID = ?;"); 
				callstmt.setInt(1,count);
				callstmt.setInt(2,currentGame);
				
				callstmt.execute();
				int iUpdCount = callstmt.getUpdateCount();
				closeConnection();
				// An update count of 0 means the game has no GameDraws row. The exception thrown
				// here goes to the catch below; con is already null by then, so it is rethrown
				// without a second close.
				if(iUpdCount==0)
					throw new Exception("SetCounter: No Game Found!");
			}
			else
				System.out.println("Error: No active Connection");
		} 
		catch (Exception e)
			{
				if(con!=null && !con.isClosed()){
					closeConnection();
				}
				System.out.println("SetCounter Failed!");
				throw e;
			}	
	}
	
	public boolean IsGameStopped(int gameID) throws Exception
	{
		boolean stopped = false;
		try
		{
			con=getConnection();
			if(con!=null){
				// Selects the id only when that game has started and has a StoppedOn, and 0
				// otherwise; any positive id sets stopped. A game id that does not exist therefore
				// reads as not stopped.
				CallableStatement callstmt = con.prepareCall("SET NOCOUNT ON;declare @gameID int;"+
						"select @gameID = GameID from Games where GameID = ? and started=1 and stoppedon is not null;\n"+
						"if @gameID is null\n"+
						"select @gameID = 0;"+
						"SET NOCOUNT OFF;select @gameID;");
				callstmt.setInt(1,gameID);			
				callstmt.execute();
				System.out.println("Batch statement successfully executed");
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			if(rs.getInt(1) > 0)
	        				stopped = true;
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
			}
			closeConnection();
			return stopped;
		} 
			catch (Exception e)
			{
				if(con!=null && !con.isClosed()){
					closeConnection();
				}
				System.out.println("IsGameStopped Failed!");	
				throw e;
			}
	}
	
	
	public void SetCard(int gameID, String playerID, String card) throws Exception
	{
		try
		{
			con=getConnection();
			if(con!=null){
				// Stores the card string for one game and player pair; GetCard reads it back with
				// the same pair.
				CallableStatement callstmt = con.prepareCall("INSERT INTO GameCards(GameID, PlayerID, CardNumbers) VALUES (?, ?, ?);"); 
				callstmt.setInt(1,gameID);
				callstmt.setString(2,playerID);
				callstmt.setString(3,card);
				callstmt.execute();
				closeConnection();
			}
			else System.out.println("Error: No active Connection");
		} 
			catch (Exception e)
			{
				if(con!=null && !con.isClosed()){
					closeConnection();
				}
				System.out.println("SetCard Failed!");	
				throw e;
			}	
	}
	
	public String GetCard(int gameID, String playerID)
	{
		String card=null;
		try
		{
			con=getConnection();
			if(con!=null){
				// If no row matches, the variable stays NULL and getString returns null, so a null
				// result means either no card or a failed call. The varchar(200) variable limits
				// the returned text to 200 characters.
				CallableStatement callstmt = con.prepareCall("SET NOCOUNT ON;declare @CardNumbers varchar(200);"+
						"select @CardNumbers = CardNumbers from GameCards where GameID=? and PlayerID = ?;\n"+
						"SET NOCOUNT OFF;select @CardNumbers");
				callstmt.setInt(1, gameID);
				callstmt.setString(2,playerID);
				callstmt.execute();
				System.out.println("Batch statement successfully executed");
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {	
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			card=rs.getString(1);
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			closeConnection();
    			return card;
			}
		} 
		catch (Exception e)
			{
				closeConnection();
				System.out.println("GetCard Failed!");
			}
		return card;
	}
	
	
	public String GetDraws(int gameID)
	{
		String draws=null;
		try
		{
			con=getConnection();
			if(con!=null){
				CallableStatement callstmt = con.prepareCall("SET NOCOUNT ON;declare @Draws varchar(550);"+
						"select @Draws = Draws from GameDraws where GameID=?;\n"+
						"SET NOCOUNT OFF;select @Draws");
				callstmt.setInt(1, gameID);			
				callstmt.execute();
				System.out.println("Batch statement successfully executed");
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			draws=rs.getString(1);
	        			// An empty string marks a game with no draws row, which keeps null for a
	        			// failed call.
	        			if(draws==null) draws="";
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			closeConnection();
    			return draws;
			}
		} 
		catch (Exception e)
			{
				closeConnection();
				System.out.println("GetDraws Failed!");
			}
		return draws;
	}
	
	public int GetCurrentDraw(int gameID)
	{
		int draw=0;
		try
		{
			con=getConnection();
			if(con!=null){
				String sql = "SET NOCOUNT ON;declare @Draw int;"+
				"select @Draw = CurrentDraw from GameDraws where GameID=?;\n"+
				"SET NOCOUNT OFF;select @Draw";
				CallableStatement callstmt = con.prepareCall(sql);
				callstmt.setInt(1, gameID);			
				callstmt.execute();
				System.out.println("Batch statement successfully executed");
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			// getObject detects the SQL NULL left when the game has no GameDraws row,
	        			// and that case gives 0.
	        			if(rs.getObject(1)!=null)
	        					draw=rs.getInt(1);
	        			else
	        					draw=0;
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
    			closeConnection();
    			return draw;
			}
		} 
			catch (Exception e)
			{
				// -1 marks a failure, distinct from 0 for a missing row or no draws yet. For
				// example, a game without a draws row returns 0, while a failed connection returns
				// -1.
				draw=-1;
				closeConnection();
				System.out.println("GetCurrentDraw Failed!");
			}
	return draw;
	}
	
	
	public boolean SetWinner(int gameID, String playerID) throws Exception
	{
		//return true if ok, return false if winner already exists
		boolean ok = false;
		try
		{
			con=getConnection();
			if(con!=null){
				// @@ROWCOUNT reports only the previous statement, so it has to follow the INSERT
				// directly. With NOCOUNT on around the UPDATE, that SELECT is the only result set.
				// The same batch stamps StoppedOn, so after a recorded winner IsGameStopped
				// reports true and GetCurrentGame no longer returns this game.
				CallableStatement callstmt = con.prepareCall("INSERT INTO Winners(GameID, PlayerID) VALUES (?, ?);"+
						"SELECT @@ROWCOUNT;"+
						"SET NOCOUNT ON;UPDATE Games SET StoppedOn = getdate() WHERE GameID=?;SET NOCOUNT OFF;");
				callstmt.setInt(1,gameID);
				callstmt.setString(2,playerID);
				callstmt.setInt(3,gameID);
				callstmt.execute();
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			int recsaffected=rs.getInt(1);
	        			if(recsaffected>0)
	        				ok=true;
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
			}
			closeConnection();
			return ok;
		} 
			catch (Exception e)
				{
					if(con!=null && !con.isClosed()){
						closeConnection();
					}
					System.out.println("SetWinner Failed!");	
					throw e;
				}
	}
	
	/**
	 * Returns how many winners the game has, 0 for none. Failures are rethrown.
	 */
	public int GetWinnerCount(int gameID) throws Exception
	{
		int count=0;
		try
		{
			con=getConnection();
			if(con!=null){
				// A single SELECT with no preceding update count, so the draining loop meets
				// exactly one result set.
				CallableStatement callstmt = con.prepareCall("SELECT COUNT(*) FROM Winners WHERE GameID=?;");
				callstmt.setInt(1,gameID);
				callstmt.execute();
				
				int iUpdCount = callstmt.getUpdateCount();
				ResultSet rs = null;
                boolean bMoreResults = true;
                while (bMoreResults || iUpdCount!=-1) {
        			rs = callstmt.getResultSet();
        			if(rs!=null)
        			{
	        			rs.next();
	        			count=rs.getInt(1);
        			}
                	
                	bMoreResults = callstmt.getMoreResults();
                	iUpdCount = callstmt.getUpdateCount();
                }
			}
			closeConnection();
			return count;
		} 
			catch (Exception e)
			{
				closeConnection();
				System.out.println("GetWinnerCount Failed!");	
				throw e;
			}
	}
	
	public void StopGame(int gameID) throws Exception
	{
		try
		{
			con=getConnection();
			if(con!=null){
				// Only StoppedOn is set and the row keeps started=1, the state that IsGameStopped
				// looks for and that GetCurrentGame excludes. The update count is not checked, so
				// a missing game raises no error.
				CallableStatement callstmt = con.prepareCall("UPDATE Games SET StoppedOn = getdate() WHERE GameID=?;"); 
				callstmt.setInt(1,gameID);	
				callstmt.execute();
				closeConnection();
			}
			else System.out.println("Error: No active Connection");
		} 
			catch (Exception e)
			{
				if(con!=null && !con.isClosed()){
					closeConnection();
				}
				System.out.println("StopGame Failed!");	
				throw e;
			}	
	}
	
	
	
}

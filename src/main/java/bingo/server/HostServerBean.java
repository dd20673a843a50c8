/*
 * Runs a bingo draw host inside a session bean: ejbCreate opens a JMS publisher on
 * topic/BingoTopic1, then loops through Wait, Prepare and Play, one game per pass. Wait polls the
 * database until a game id other than 0 appears. Prepare draws a random order of 1..100 and stores
 * it for that game. Play publishes one draw per second as "GID:n;MID:m;DRAW:d;" and records the
 * count in the database until the game is stopped or 100 draws have gone out. A single TextMessage
 * and publisher carry every message, including the "ERROR:DATABASE_ERROR;" notices sent when a
 * database call throws, and each database helper opens a new BingoDB.
 */
package bingo.server;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class HostServerBean implements SessionBean {

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
  }

  /**
   * Setup failures come back to the caller as CreateException; once setup succeeds, the loop below
   * keeps this thread hosting games one after another.
   */
  public void ejbCreate() throws CreateException {

    TopicConnection connection = null;
    TopicConnectionFactory connectionFactory = null;
    TopicPublisher publisher = null;
    TextMessage message = null;
    Topic Dest = null;
    TopicSession session = null;

    // currentGame 0 means "no game yet", which is the condition Wait polls on.
    String sequence = "";
    int currentGame=0;

//  Lookup topic in JNDI and setup publisher
    try {
      // The context comes from getLocalCxt, which points at the naming server on localhost:1099,
      // not the container default.
      Context ctx = getLocalCxt();

      connectionFactory = (TopicConnectionFactory) ctx.lookup("ConnectionFactory");
      connection = connectionFactory.createTopicConnection();  //Requests one from the TCF
      // Non-transacted with auto-acknowledge, so each publish goes out on its own without a
      // commit.
      session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      Dest = (Topic) ctx.lookup("topic/BingoTopic1");  //Calls name lookup
		  publisher = session.createPublisher(Dest);   //Sets up publisher over Topic
    }

    catch (NamingException e1)
    {
      System.out.println("NamingException\n");
      System.out.println(e1.getExplanation());
      throw new CreateException(e1.getExplanation());
    }
    catch (JMSException e2)
    {
      System.out.println("JMS Exception, ErrorCode:");
      System.out.println(e2.getErrorCode());
      throw new CreateException(e2.getErrorCode());
    }

//	  Create message.
    try
    {
      // The one message is reused for every publish; each setText replaces the previous body.
      message = session.createTextMessage();
    }
    catch (JMSException e3)
    {
      System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
      System.out.println(e3.getErrorCode());
    }

	  while (true) {
      currentGame = Wait(publisher, message, currentGame);
      sequence = Prepare(publisher, message, currentGame);
      Play(publisher, message, sequence, currentGame);
      // Resetting to 0 makes the next Wait poll for a new game instead of returning the finished
      // id at once.
      currentGame=0;
    } // while (true)


  }


  /**
   * count is the MID, from 1 to 100, and the loop checks the stopped flag in the database before
   * each draw. For game 7 with sequence "42,5,...", the first message is "GID:7;MID:1;DRAW:42;".
   */
  private void Play(TopicPublisher publisher, TextMessage message, String sequence, int currentGame) {
    int count = 1;
    String messageText = "";
    String currentMsg = new StringBuffer("GID:").append(currentGame).append(";").toString();

    try {

	    // If isGameStopped throws here, the outer catch sends the database error and control moves
	    // on to the stopped check below.
	    while ( (!isGameStopped(currentGame)) && (count <= 100) ) {
        messageText = new StringBuffer(currentMsg).append("MID:").append(count).append(";").toString();
        messageText = new StringBuffer(messageText).
                append("DRAW:").
                append(sequence.substring(0, sequence.indexOf(","))).
                append(";").
                toString();

        try {
          message.setText(messageText);
          publisher.publish(message);
          // Drops the entry once it went out, so every entry, including the last, must end in a
          // comma, and a failed publish sends the same draw again.
          sequence = sequence.substring(sequence.indexOf(",") + 1, sequence.length());
          System.out.println(new StringBuffer("Sending message: ").append(message.getText()).toString());
          // The counter is stored only after a successful publish. If storing it fails, the catch
          // of Exception below sends an error and leaves the loop.
          setCounter(count, currentGame);
          count++;
          Thread.sleep(1000);
        }
        catch (JMSException e1)
        {
          System.out.println("JMS Exception, ErrorCode:");
          System.out.println(e1.getErrorCode());
          try {
            Thread.sleep(1000);
          }
          catch (InterruptedException e2)
          {
            System.out.println("Sleep interrupted, continue execution.\n");
          }
        }
        catch (InterruptedException e2)
        {
          System.out.println("Sleep interrupted, continue execution.\n");
        }
        catch (Exception e3) {
          System.out.println("Failed to store draw counter in DB, stopping...\n");
          try {
            message.setText("ERROR:DATABASE_ERROR;");
            publisher.publish(message);
          }
          catch (JMSException e)
          {
            System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
            System.out.println(e.getErrorCode());
          }
          break;
        }


		  } // while (count <= 100)

    }
    catch (Exception e1) {
      try {
        message.setText("ERROR:DATABASE_ERROR;");
        publisher.publish(message);
      }
      catch (JMSException e)
      {
        System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
        System.out.println(e.getErrorCode());
      }
    }

    try {
	    // A stopped game gets one closing message with MID 0 and DRAW 0, values no regular draw
	    // uses, since MID starts at 1 and draws run from 1 to 100.
	    if (isGameStopped(currentGame)) {
        messageText = new StringBuffer(currentMsg).append("MID:0;").append("DRAW:0;").toString();
        try {
          message.setText(messageText);
          publisher.publish(message);
          System.out.println(new StringBuffer("Sending message: ").append(message.getText()).toString());
        }
        catch (JMSException e1)
        {
          System.out.println("JMS Exception, ErrorCode:");
          System.out.println(e1.getErrorCode());
        }

      }

    }
    catch (Exception e1) {
      try {
        message.setText("ERROR:DATABASE_ERROR;");
        publisher.publish(message);
      }
      catch (JMSException e)
      {
        System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
        System.out.println(e.getErrorCode());
      }
    }
    try {
      // Reaching here unstopped means all 100 draws went out or the database failed, so the game
      // is marked stopped. Any failure here is ignored.
      if (!isGameStopped(currentGame)) {
        BingoDB db = new BingoDB();
        db.StopGame(currentGame);
      }
    }
    catch (Exception e) {
    }

  }


  /**
   * Drawing 100 of 100 gives a full permutation with 100 comma-terminated entries, which is what
   * Play consumes. If storing fails, the error is published but the sequence is still returned, so
   * the game is played anyway.
   */
  private String Prepare(TopicPublisher publisher, TextMessage message, int currentGame) {

    String sequence = getRandomString(100, 100);
    try {
      storeSequence(sequence, currentGame);
    }
    catch (Exception e1) {
      try {
        message.setText("ERROR:DATABASE_ERROR;");
        publisher.publish(message);
      }
      catch (JMSException e)
      {
        System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
        System.out.println(e.getErrorCode());
      }
    }
    return sequence;

  }


  /**
   * Returns at once when currentGame is already nonzero. It also sleeps five seconds after the
   * poll that finds a game, so play starts at least that long after the game appears.
   */
  private int Wait(TopicPublisher publisher, TextMessage message, int currentGame) {
// Poll the DB until a current game exists
    while (currentGame == 0) {
        try {
          currentGame = getCurrentGame();
          Thread.sleep(5000);
        }
        catch (InterruptedException e1)
        {
          System.out.println("Sleep interrupted, ignore and continue execution.\n");
        }
        catch (Exception e2) {
          System.out.println("Failed to get current game, HostServer polling again in 5 seconds...\n");
          try {
            message.setText("ERROR:DATABASE_ERROR;");
            publisher.publish(message);
          }
          catch (JMSException e)
          {
             System.out.println("JMSException while creating TextMessageHolder, ErrorCode:\n");
             System.out.println(e.getErrorCode());
          }
          try {
            Thread.sleep(5000);
          }
          catch (InterruptedException e1)
          {
            System.out.println("Sleep interrupted, ignore and continue execution.\n");
          }
        }
    }
    return currentGame;

  }



 /**
  * Each helper opens a fresh BingoDB per call; Play calls isGameStopped and setCounter once per
  * draw.
  */
 private int getCurrentGame() throws Exception {
    BingoDB db = new BingoDB();
    return db.GetCurrentGame();
  }

 private void storeSequence(String sequence, int currentGame) throws Exception {
   System.out.println("db.StoreSequence(sequence, currentGame);");
   BingoDB db = new BingoDB();
   db.StoreSequence(sequence, currentGame);
 }

 private void setCounter(int count, int currentGame) throws Exception {
   BingoDB db = new BingoDB();
   db.SetCounter(count, currentGame);
 }


 private  boolean isGameStopped(int currentGame) throws Exception {
   BingoDB db = new BingoDB();
   return db.IsGameStopped(currentGame);
 }

  /**
   * Draws without replacement: fills 1..pool, then removes one random remaining element per round,
   * candidates times. The result is comma-terminated; pool 3, candidates 3 could give "2,3,1,".
   * candidates above pool makes nextInt(0) throw. AnsweringServerBean deals its cards with it too.
   */
  static String getRandomString(int pool, int candidates) {

    String result = "";
    Vector poolVec = new Vector(pool);

    // The pool holds 1..pool in order, so a removed element's value is its draw number.
    for (int i = 1; i <= pool; i++) {
      poolVec.addElement(new Integer(i));
    }

		Random random = new Random();
    // i equals the vector's current size, so nextInt(i) always picks a valid index. With pool 3
    // and candidates 2, i takes 3 and then 2, and one number stays undrawn.
    for (int i = pool; i > (pool-candidates); i--) {
      result = new StringBuffer(result).append(poolVec.remove( random.nextInt(i))).append(",").toString();

    }

    return result;

  }


	/**
	 * Only returns a fixed string; the hosting loop lives in ejbCreate, not here.
	 */
	public String StartServer() {
		return ( "Server Started\n" );
	}

	/**
	 * Uses the same naming properties as Starter: the naming server on localhost, port 1099.
	 */
	private Context getLocalCxt() throws NamingException {
		Hashtable props = new Hashtable();

		props.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		props.put("java.naming.factory.url.pkgs",
				"org.jboss.naming:org.jnp.interfaces");
		props.put("java.naming.provider.url", "localhost:1099");

		return new InitialContext(props);
	}

}

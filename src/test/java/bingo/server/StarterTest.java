package bingo.server;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.junit.jupiter.api.Test;

/**
 * Starter against the JBoss stand-in, and the host loop it starts. The loop never ends, so this
 * class runs in a JVM of its own (pom.xml).
 */
class StarterTest {

  @Test
  void hostLoopPublishesDrawsUntilGameStops() throws Exception {
    Context ctx = AnsweringServerTest.startServer();
    TopicConnection connection = ((TopicConnectionFactory) ctx.lookup("ConnectionFactory")).createTopicConnection();
    TopicSubscriber subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).
            createSubscriber((Topic) ctx.lookup("topic/BingoTopic1"));
    connection.start();

    AnsweringServer answering = AnsweringServerTest.create(ctx);
    answering.Join();
    int gameID = answering.GetGameID();

    // While the database fails, the loop reports it once a poll, every 5 seconds.
    sql("ALTER TABLE Games RENAME TO GamesDown");
    Thread starter = new Thread(() -> Starter.main(new String[0]));
    starter.setDaemon(true);
    starter.start();
    assertEquals("ERROR:DATABASE_ERROR;", receive(subscriber, 10000));
    assertNull(subscriber.receive(1500));
    sql("ALTER TABLE GamesDown RENAME TO Games");

    assertTrue(receive(subscriber, 20000).matches("GID:" + gameID + ";MID:1;DRAW:\\d+;"));
    assertTrue(receive(subscriber, 3000).matches("GID:" + gameID + ";MID:2;DRAW:\\d+;"));
    new BingoDB().StopGame(gameID);
    // A draw checked just before the stop may still go out.
    String text = receive(subscriber, 3000);
    if (text.contains("MID:3;"))
      text = receive(subscriber, 3000);
    assertEquals("GID:" + gameID + ";MID:0;DRAW:0;", text);

    // A draw counter that can't be stored stops the next game after one error.
    answering.Join();
    gameID = answering.GetGameID();
    assertTrue(receive(subscriber, 20000).matches("GID:" + gameID + ";MID:1;DRAW:\\d+;"));
    sql("ALTER TABLE GameDraws RENAME TO GameDrawsDown");
    while (!receive(subscriber, 3000).equals("ERROR:DATABASE_ERROR;"));
    assertNull(subscriber.receive(1500));
    assertTrue(new BingoDB().IsGameStopped(gameID));
  }

  /**
   * Runs a statement on the database that BingoDB uses.
   */
  private static void sql(String statement) throws Exception {
    DriverManager.getConnection("jdbc:microsoft:sqlserver://localhost;databaseName=Bingo").prepareCall(statement).execute();
  }

  private static String receive(TopicSubscriber subscriber, long timeout) throws Exception {
    TextMessage message = (TextMessage) subscriber.receive(timeout);
    assertNotNull(message, "no message on topic/BingoTopic1");
    return message.getText();
  }
}

package bingo.server;

import static org.junit.jupiter.api.Assertions.*;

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

    Thread starter = new Thread(() -> Starter.main(new String[0]));
    starter.setDaemon(true);
    starter.start();

    assertTrue(receive(subscriber, 20000).matches("GID:" + gameID + ";MID:1;DRAW:\\d+;"));
    assertTrue(receive(subscriber, 3000).matches("GID:" + gameID + ";MID:2;DRAW:\\d+;"));
    new BingoDB().StopGame(gameID);
    // A draw checked just before the stop may still go out.
    String text = receive(subscriber, 3000);
    if (text.contains("MID:3;"))
      text = receive(subscriber, 3000);
    assertEquals("GID:" + gameID + ";MID:0;DRAW:0;", text);
  }

  private static String receive(TopicSubscriber subscriber, long timeout) throws Exception {
    TextMessage message = (TextMessage) subscriber.receive(timeout);
    assertNotNull(message, "no message on topic/BingoTopic1");
    return message.getText();
  }
}

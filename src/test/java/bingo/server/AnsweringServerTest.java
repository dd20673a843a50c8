/*
 * Each test drives the answering bean as a remote client would, through the naming server. Draws
 * are written straight into BingoDB instead of being made by a host loop. The bean is created
 * once, and its methods read every game fact from BingoDB. Because of that, one instance can serve
 * all tests while each test still sees its own game.
 */
package bingo.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AnsweringServer as a player's client reaches it, with the JBoss stand-in started in this JVM and
 * no host loop: the tests write the draws themselves. Each test plays a game of its own.
 */
class AnsweringServerTest {

  /**
   * Holds no game state of its own; every call reads the current game back from BingoDB.
   */
  private static AnsweringServer server;

  /**
   * Starts the JBoss stand-in and returns a naming context that reaches it as Starter does.
   */
  static Context startServer() throws Exception {
    jboss.Server.main(new String[0]);
    Hashtable props = new Hashtable();
    props.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    props.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
    props.put("java.naming.provider.url", "localhost:1099");
    return new InitialContext(props);
  }

  static AnsweringServer create(Context ctx) throws Exception {
    Object objref = ctx.lookup(AnsweringServerHome.JNDI_NAME);
    return ((AnsweringServerHome) PortableRemoteObject.narrow(objref, AnsweringServerHome.class)).create();
  }

  @BeforeAll
  static void deploy() throws Exception {
    server = create(startServer());
  }

  /**
   * Stopping the current game makes the next test's first Join go through GetCurrentGameOrCreate
   * and get a new game.
   */
  @AfterEach
  void stopGame() throws Exception {
    new BingoDB().StopGame(server.GetGameID());
  }

  /**
   * Stores the draws of the current game and counts the first count of them as published.
   */
  private static int draw(String draws, int count) throws Exception {
    // StoreSequence keeps the whole sequence, but GetSnapshot and DeclareBingo only look at the
    // first count entries that SetCounter publishes.
    int gameID = server.GetGameID();
    new BingoDB().StoreSequence(draws, gameID);
    new BingoDB().SetCounter(count, gameID);
    return gameID;
  }

  @Test
  void joinDealsCardsInOneGame() throws Exception {
    String first = server.Join();
    String second = server.Join();
    assertNotEquals(first, second);
    int gameID = server.GetGameID();
    assertTrue(gameID > 0);
    for (String player : new String[] { first, second }) {
      String card = new BingoDB().GetCard(gameID, player);
      // A card is five numbers, each followed by a comma; the set size proves they differ.
      assertTrue(card.matches("(\\d+,){5}"), card);
      assertEquals(5, new HashSet<String>(Arrays.asList(card.split(","))).size());
    }
  }

  @Test
  void snapshotShowsPublishedDraws() throws Exception {
    server.Join();
    int gameID = draw("42,17,88,5,", 0);
    assertEquals("GID:" + gameID + ";SID:0;DRAWS:;", server.GetSnapshot());
    // With the counter at 3, getDraws walks past three commas and cuts "42,17,88," out of
    // "42,17,88,5,".
    new BingoDB().SetCounter(3, gameID);
    assertEquals("GID:" + gameID + ";SID:3;DRAWS:42,17,88,;", server.GetSnapshot());
  }

  @Test
  void completeCardWinsFirstRank() throws Exception {
    String client = server.Join();
    // Using the card itself as the sequence, with all 5 published, puts every card number in
    // snapshot 5, so the first claim ranks 1.
    int gameID = draw(new BingoDB().GetCard(server.GetGameID(), client), 5);
    assertEquals(1, server.DeclareBingo(5, client));
    assertTrue(new BingoDB().IsGameStopped(gameID));
  }

  @Test
  void declareBingoRefusesIncompleteCardAndBadSnapshot() throws Exception {
    final String client = server.Join();
    // The leading "0," shifts the card one place, so snapshot 5 lacks the card's last number.
    // Snapshot 6 exceeds the counter and 0 is below 1, so both throw NoSuchElementException; an
    // unknown client has no card.
    draw("0," + new BingoDB().GetCard(server.GetGameID(), client), 5);
    assertThrows(AnsweringServerException.class, () -> server.DeclareBingo(5, client));
    assertThrows(NoSuchElementException.class, () -> server.DeclareBingo(6, client));
    assertThrows(NoSuchElementException.class, () -> server.DeclareBingo(0, client));
    assertThrows(AnsweringServerException.class, () -> server.DeclareBingo(5, "no such client"));
  }
}

/*
 * Calls BingoDB directly and checks what it reads back at each step of a game, from the guest
 * player through the card and draws to the stop. Each test ends its game, by winner or by
 * StopGame, so either test can see no current game when it starts.
 */
package bingo.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * BingoDB's calls against the SQL Server stand-in: Test.main's manual run, then CreateGame and a
 * game that has no draws yet. Each test stops the game it makes.
 */
class BingoDBTest {

  @Test
  void manualRunSequence() throws Exception {
    BingoDB db = new BingoDB();
    assertEquals(0, db.GetCurrentGame());
    String player = db.CreateGuestPlayer();
    assertNotNull(player);
    int gameID = db.GetCurrentGameOrCreate(player);
    assertTrue(gameID > 0);
    // While a game runs, this returns its ID instead of creating another.
    assertEquals(gameID, db.GetCurrentGameOrCreate(player));
    assertEquals(gameID, db.GetCurrentGame());
    assertFalse(db.IsGameStopped(gameID));
    db.StoreSequence("1,2,3,4,5", gameID);
    db.SetCounter(2, gameID);
    db.SetCard(gameID, player, "1,2,3,4,5");
    assertEquals("1,2,3,4,5", db.GetCard(gameID, player));
    assertEquals("1,2,3,4,5", db.GetDraws(gameID));
    // The counter reads back as 2 while GetDraws still returns the full stored sequence.
    assertEquals(2, db.GetCurrentDraw(gameID));
    // Recording a winner stops the game, so afterwards no current game is found.
    assertTrue(db.SetWinner(gameID, player));
    assertTrue(db.IsGameStopped(gameID));
    assertEquals(0, db.GetCurrentGame());
  }

  @Test
  void createGameWithoutDraws() throws Exception {
    BingoDB db = new BingoDB();
    String player = db.CreateGuestPlayer();
    int gameID = db.CreateGame(player);
    assertTrue(gameID > 0);
    assertEquals(gameID, db.GetCurrentGame());
    assertEquals(0, db.GetCurrentDraw(gameID));
    assertEquals("", db.GetDraws(gameID));
    assertNull(db.GetCard(gameID, player));
    // A game with no stored draws refuses a counter.
    assertThrows(Exception.class, () -> db.SetCounter(1, gameID));
    db.StopGame(gameID);
    assertTrue(db.IsGameStopped(gameID));
  }
}

/*
 * Manual check of BingoDB calls: main runs one fixed sequence of database operations and prints
 * the results. Most wrappers open a new BingoDB, catch any exception, print its trace and return a
 * neutral value such as 0, null or false. getCurrentGameOrCreate, GetCard, GetDraws and
 * getCurrentDraw call straight through without a catch.
 */
package bingo.server;

public class Test {
  /**
   * Returns 0 on failure, the same value as "no current game"; the printed stack trace tells the
   * two apart.
   */
  public int getCurrentGame() {
    BingoDB db = new BingoDB();
    try {
      return db.GetCurrentGame();
    }
    catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }
  /**
   * Returns null on failure; main then stops, as the calls after it need a player.
   */
  public String CreatePlayer() {
    BingoDB db = new BingoDB();
    try {
      return db.CreateGuestPlayer();
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }
  public int getCurrentGameOrCreate(String PlayerID) {
    BingoDB db = new BingoDB();
    return db.GetCurrentGameOrCreate(PlayerID);
  }
  public boolean IsGameStopped(int GameID) {
    BingoDB db = new BingoDB();
    try {
      return db.IsGameStopped(GameID);
    }
    catch (Exception e) {
      // A failure is printed and reads as "not stopped".
      e.printStackTrace();
      return false;
    }
  }
  public void SetCard(int gameID, String playerID, String card) {
    BingoDB db = new BingoDB();
    try {
      db.SetCard(gameID, playerID, card);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  public String GetCard(int gameID, String playerID) {
    BingoDB db = new BingoDB();
    return db.GetCard(gameID, playerID);
  }
  public String GetDraws(int gameID) {
    BingoDB db = new BingoDB();
    return db.GetDraws(gameID);
  }
  public int getCurrentDraw(int gameID) {
    BingoDB db = new BingoDB();
    return db.GetCurrentDraw(gameID);
  }
  /**
   * A thrown exception leaves ok false, the same result as a refused winner.
   */
  public boolean SetWinner(int gameID, String playerID) {
    boolean ok = false;
    BingoDB db = new BingoDB();
    try {
      ok = db.SetWinner(gameID, playerID);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ok;
  }
  /**
   * Writes through the same StoreSequence call that Prepare uses for a real draw order.
   */
  public void SetSequence(int gameID, String seq) {
    BingoDB db = new BingoDB();
    try {
      db.StoreSequence(seq, gameID);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Sets the same draw counter that Play advances after each publish.
   */
  public void SetIndex(int count, int gameID) {
    BingoDB db = new BingoDB();
    try {
      db.SetCounter(count, gameID);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    String card = "1,2,3,4,5";
    Test test = new Test();
    // The current game is printed before and after getCurrentGameOrCreate, so the two outputs show
    // whether that call created a game.
    System.out.println(Integer.toString(test.getCurrentGame()));
    String plID = test.CreatePlayer();
    if (plID == null) return;
    int gameID = test.getCurrentGameOrCreate(plID);
    System.out.println(Integer.toString(gameID));
    System.out.println(Integer.toString(test.getCurrentGame()));
    System.out.println(Boolean.toString(test.IsGameStopped(gameID)));
    // The card string doubles as the sequence and the counter is set to 2, so the reads that
    // follow have stored data for this game to return.
    test.SetSequence(gameID, card);
    test.SetIndex(2,gameID);
    test.SetCard(gameID, plID, card);
    System.out.println(test.GetCard(gameID, plID));
    System.out.println(test.GetDraws(gameID));
    System.out.println(test.getCurrentDraw(gameID));
    System.out.println(Boolean.toString(test.SetWinner(gameID, plID)));

  }

}

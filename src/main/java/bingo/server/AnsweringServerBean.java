package bingo.server;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean behind AnsweringServer: players' clients join the current game, read what has been
 * drawn so far and declare bingo against a snapshot of it.
 */
public class AnsweringServerBean implements SessionBean {

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
  }

  public void ejbCreate() throws CreateException {
  }

  /**
   * Registers the client as a guest player in the current game, creating one if none runs, and
   * deals it a card of 5 numbers. The player's ID is the client ID.
   */
  public String Join() throws AnsweringServerException, RemoteException {
    BingoDB db = new BingoDB();
    String playerID = null;
    try {
      playerID = db.CreateGuestPlayer();
    }
    catch (Exception e) {
    }
    if (playerID == null)
      throw new AnsweringServerException("Failed to create guest player in DB");

    int gameID = db.GetCurrentGameOrCreate(playerID);
    if (gameID == 0)
      throw new AnsweringServerException("Failed to get or create current game in DB");

    try {
      db.SetCard(gameID, playerID, HostServerBean.getRandomString(100, 5));
    }
    catch (Exception e) {
      throw new AnsweringServerException("Failed to store card in DB");
    }
    return playerID;
  }

  /**
   * What has happened in the current game, e.g. "GID:7;SID:3;DRAWS:42,17,88,;": SID counts the
   * draws published so far and is the snapshot ID that DeclareBingo takes back.
   */
  public String GetSnapshot() throws AnsweringServerException, RemoteException {
    BingoDB db = new BingoDB();
    int gameID = GetGameID();
    if (gameID == 0)
      throw new AnsweringServerException("No current game");

    int count = db.GetCurrentDraw(gameID);
    if (count == -1)
      throw new AnsweringServerException("Failed to read current draw from DB");

    return new StringBuffer("GID:").append(gameID).append(";").
            append("SID:").append(count).append(";").
            append("DRAWS:").append(getDraws(db, gameID, count)).append(";").
            toString();
  }

  /**
   * 0 when no game runs.
   */
  public int GetGameID() throws RemoteException {
    try {
      return new BingoDB().GetCurrentGame();
    }
    catch (Exception e) {
      throw new RemoteException("Failed to get current game from DB", e);
    }
  }

  /**
   * Records the client as winner of the current game when every number of its card is among the
   * first snapshotID draws, and returns its ranking, 1 for the first winner. Recording a winner
   * also stops the game.
   */
  public int DeclareBingo(int snapshotID, String clientID) throws AnsweringServerException, NoSuchElementException, RemoteException {
    BingoDB db = new BingoDB();
    int gameID = GetGameID();
    String card = db.GetCard(gameID, clientID);
    if (card == null)
      throw new AnsweringServerException("No card for this client in the current game");

    if ( (snapshotID < 1) || (snapshotID > db.GetCurrentDraw(gameID)) )
      throw new NoSuchElementException(new StringBuffer("No snapshot ").append(snapshotID).toString());

    String draws = getDraws(db, gameID, snapshotID);
    if (!Arrays.asList(draws.split(",")).containsAll(Arrays.asList(card.split(","))))
      throw new AnsweringServerException(new StringBuffer("Card is not complete in snapshot ").append(snapshotID).toString());

    try {
      if (db.SetWinner(gameID, clientID))
        return db.GetWinnerCount(gameID);
    }
    catch (Exception e) {
    }
    throw new AnsweringServerException("Failed to store winner in DB");
  }

  /**
   * The first count entries of the game's stored draws, each with its comma, e.g. "42,17," for 2.
   */
  private String getDraws(BingoDB db, int gameID, int count) throws AnsweringServerException {
    String draws = db.GetDraws(gameID);
    if (draws == null)
      throw new AnsweringServerException("Failed to read draws from DB");

    int end = 0;
    for (int i = 0; i < count; i++) {
      end = draws.indexOf(",", end) + 1;
    }
    return draws.substring(0, end);
  }

}

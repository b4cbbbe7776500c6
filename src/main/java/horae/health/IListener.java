package horae.health;

/** the data update listener interface */
public interface IListener {  
    /**
     * Receives a user name paired with one history string.
     */
    public void getUserHistory(String userName, String userHistory);
    public void getUpdateFlag(boolean bUpdate);
}

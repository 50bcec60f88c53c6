package cat.christian.gcmremotealarm;

/**
 * A paired user as the paired tab shows it: the username and its status from pairsOnline.
 */
public class UserSimple {

    String username;
    String status;

    public UserSimple(String username, String status) {
        this.username = username;
        this.status = status;
    }

    public String getUsername() {
        return username;
    }

    public String getStatus() {
        return status;
    }

}

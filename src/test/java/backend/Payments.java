package backend;

/** Tests only: stands in for a completed payment, which the server's billing stand-in never makes. */
public class Payments {

    public static void setPaid(BackendServer server, long userId, boolean paid) {
        synchronized (server) {
            server.accounts.get(userId).paid = paid;
        }
    }
}

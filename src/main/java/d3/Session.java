/*
 * Session map that carries the client id, client version and account id used to open the API
 * session, and that is read back for the token.
 */
package d3;

import java.util.Map;

import o4.ExtraMap;

/** The API session: what the app sends to open it and the token the server gives back. */
public class Session extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Session() {
        super();
    }

    public Session(Map<String, ?> map) {
        super(map);
    }

    public void setClientId(String clientId) {
        put("client_id", clientId);
    }

    public void setClientVersion(String clientVersion) {
        put("client_version", clientVersion);
    }

    /** The signed-in account's id; null (no account) removes it. */
    public void setAccountId(String accountId) {
        if (accountId == null) {
            // Removing the key, rather than storing null, leaves the map with no account_id entry
            // at all.
            remove("account_id");
        } else {
            put("account_id", accountId);
        }
    }

    public String getToken() {
        return getString("token");
    }
}

/*
 * Checks the web API token feature at two levels: the /token command, which must answer with a
 * single "disabled" line while the web API module is off, and the TokenManager itself, which is
 * driven directly to create, list and revoke tokens. Each manager call returns a future that is
 * joined at once, so every step finishes before the next assertion. Results are checked both
 * through the manager's active list and by reading the stored row straight from the zn_api_tokens
 * table through the plugin's database connection.
 */
package me.pelvirio.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.modules.webapi.security.ApiToken;
import me.pelvirio.modules.webapi.security.TokenManager;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenCommandTest {

    private final StandInServer server = TestServer.get();
    private final TokenManager tokens = TestServer.plugin().getTokenManager();

    /**
     * Reads the creator, permanent flag and revoked flag for one token, with the flags turned into
     * "true" or "false" strings so a whole row compares with a single List equality; an unknown
     * token gives an empty list.
     */
    private static List<String> row(String token) throws Exception {
        try (Connection c = TestServer.plugin().getDatabaseManager().getConnection();
             PreparedStatement s = c.prepareStatement("SELECT creator, is_permanent, is_revoked FROM zn_api_tokens WHERE token = ?")) {
            s.setString(1, token);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? List.of(r.getString(1), String.valueOf(r.getBoolean(2)), String.valueOf(r.getBoolean(3))) : List.of();
            }
        }
    }

    private List<String> active(String creator) {
        // Sorts the token strings so the comparison does not depend on the order the manager
        // returns them in; join blocks until the lookup completes.
        return tokens.getActiveTokens(creator).join().stream().map(ApiToken::getToken).sorted().toList();
    }

    @Test
    void tokenCommandAnswersThatTheWebApiIsOff() {
        StandInPlayer admin = TestServer.join("TokT_Admin", "10.41.0.1", "zenith.webapi.token.use",
                "zenith.webapi.token.generate", "zenith.webapi.token.list", "zenith.webapi.token.revoke");
        // Every subcommand, and a bare /token with no arguments, must produce exactly that one
        // line and nothing else, which is why the messages are cleared before each command.
        for (String line : List.of("/token generate 1h", "/token list", "/token revoke abc", "/token revoke-all", "/token")) {
            admin.clearMessages();
            server.command("TokT_Admin", line);
            assertEquals(List.of("[WebAPI] Web API module is disabled!"), admin.messages(), line);
        }
        assertTrue(server.console("/token gen permanent").contains("[WebAPI] Web API module is disabled!"));
        // Because every command was refused, neither the player nor the console may have gained an
        // active token.
        assertEquals(List.of(), active("TokT_Admin"));
        assertEquals(List.of(), active("CONSOLE"));
        server.quit("TokT_Admin");
    }

    @Test
    void tokenManagerGeneratesListsAndRevokesTokensPerCreator() throws Exception {
        // The before and after timestamps bracket all the generate calls, so each expiry check
        // accepts any instant between them; for "1h" the expiry must fall between before+1h and
        // after+1h.
        LocalDateTime before = LocalDateTime.now();
        ApiToken hour = tokens.generateToken("TokT_Alice", "1h").join();
        ApiToken forever = tokens.generateToken("TokT_Alice", "permanent").join();
        // A bare number is taken as minutes, as the check against plusMinutes(90) below shows.
        ApiToken minutes = tokens.generateToken("TokT_Alice", "90").join();
        ApiToken days = tokens.generateToken("TokT_Alice", "2d").join();
        // A negative duration still produces a stored token that is neither permanent nor revoked,
        // but its expiry already lies in the past, so it is expected to be missing from the active
        // list.
        ApiToken expired = tokens.generateToken("TokT_Alice", "-5m").join();
        ApiToken bob = tokens.generateToken("TokT_Bob", "300s").join();
        LocalDateTime after = LocalDateTime.now();

        assertTrue(!hour.getExpiresAt().isBefore(before.plusHours(1)) && !hour.getExpiresAt().isAfter(after.plusHours(1)));
        assertTrue(!minutes.getExpiresAt().isBefore(before.plusMinutes(90)) && !minutes.getExpiresAt().isAfter(after.plusMinutes(90)));
        assertTrue(!days.getExpiresAt().isBefore(before.plusDays(2)) && !days.getExpiresAt().isAfter(after.plusDays(2)));
        assertTrue(forever.isPermanent());
        assertNull(forever.getExpiresAt());
        assertEquals(List.of("TokT_Alice", "false", "false"), row(hour.getToken()));
        assertEquals(List.of("TokT_Alice", "true", "false"), row(forever.getToken()));
        assertEquals(List.of("TokT_Alice", "false", "false"), row(expired.getToken()));
        // Alice's active tokens are exactly the permanent one and the three whose expiry is still
        // ahead; the "-5m" token and Bob's token are both left out.
        assertEquals(List.of(forever.getToken(), hour.getToken(), minutes.getToken(), days.getToken()).stream().sorted().toList(),
                active("TokT_Alice"));

        assertTrue(tokens.revokeToken(hour.getToken()).join());
        // Revoking a token string that was never issued reports false rather than failing.
        assertFalse(tokens.revokeToken("TokT_no_such_token").join());
        assertEquals(List.of("TokT_Alice", "false", "true"), row(hour.getToken()));
        assertFalse(active("TokT_Alice").contains(hour.getToken()));

        // Revoke-all reports true here because Alice still has active tokens; for a creator with
        // none it reports false, as the last assertion shows.
        assertTrue(tokens.revokeAllTokens("TokT_Alice").join());
        assertEquals(List.of(), active("TokT_Alice"));
        // The permanent token stays active through the single revoke and is only marked revoked by
        // revoke-all.
        assertEquals(List.of("TokT_Alice", "true", "true"), row(forever.getToken()));
        // Revoke-all is limited to one creator, so Bob's token is still active.
        assertEquals(List.of(bob.getToken()), active("TokT_Bob"));
        assertFalse(tokens.revokeAllTokens("TokT_Nobody").join());
    }
}

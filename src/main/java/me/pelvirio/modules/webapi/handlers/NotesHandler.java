/*
 * Answers GET requests for one player's notes as JSON. handle reads the player name from the query
 * string, then chains two asynchronous lookups: first the player by name, then the notes by that
 * player's UUID. buildNotesResponse turns the result into the body. handle returns before the
 * lookups finish, so every later response, the 404 and the 500s included, is written from a future
 * callback. Each stage has its own exceptionally branch, so a failure at either stage still gets
 * one error response.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

import me.pelvirio.data.models.Note;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

/**
 * Lists a player's notes, newest first, as the repository returns them.
 */
public class NotesHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Both repositories are fetched once here, so the database manager must already exist when the
     * handler is built.
     */
    private final PlayerRepository playerRepository;
    private final NotesRepository notesRepository;

    public NotesHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.notesRepository = module.getPlugin().getDatabaseManager().getNotesRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use GET.");
                return;
            }

            // getQuery returns the query already percent-decoded, so no decoding step follows.
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>");
                return;
            }

            String playerName = null;
            // Each pair is split on every "=". A pair with no value ("player=") or with a second
            // "=" gives other than two parts and is skipped. A later "player" pair overrides an
            // earlier one, e.g. "?player=a&player=b" looks up b.
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    }
                }
            }

            // Reached both when no player pair exists and when every player pair was skipped
            // above.
            if (playerName == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name>");
                return;
            }

            // The lambda below catches everything it throws, so this stage's exceptionally branch
            // answers only for a failed name lookup.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    // Notes are keyed by the UUID from the stored record, not by the name given in
                    // the query.
                    notesRepository.getNotesByPlayer(playerData.getUuid()).thenAccept(notes -> {
                        try {
                            // Only IOException is caught here. A runtime exception while building
                            // the body fails this stage, and the exceptionally branch below
                            // answers it with 500 "Error retrieving notes".
                            String response = buildNotesResponse(playerData.getPlayerName(), playerData.getUuid().toString(), notes);
                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                        }
                    }).exceptionally(throwable -> {
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving notes");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

                } catch (Exception e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });

        } catch (Exception e) {
            // Only errors thrown before the first lookup starts reach here; if this send itself
            // fails, the IOException leaves handle.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in NotesHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * additional_data is null for notes added in game or over the API; Discord notes carry their
     * metadata there as a JSON string.
     */
    private String buildNotesResponse(String playerName, String playerUuid, List<Note> notes) {
        // The JSON is written by hand. The UUID is appended without escaping because its string
        // form holds only hex digits and hyphens, and total_notes is the list size.
        StringBuilder response = new StringBuilder();
        response.append("{\"success\":true,\"player\":\"").append(escapeJson(playerName))
                .append("\",\"uuid\":\"").append(playerUuid)
                .append("\",\"total_notes\":").append(notes.size())
                .append(",\"notes\":[");
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            // A comma goes before every note but the first, so two notes give "[{...},{...}]" and
            // an empty list gives "[]".
            if (i > 0) {
                response.append(",");
            }
            response.append("{\"id\":").append(note.getId())
                    .append(",\"note\":\"").append(escapeJson(note.getNote()))
                    .append("\",\"staff\":\"").append(escapeJson(note.getStaffName()))
                    .append("\",\"timestamp\":").append(note.getTimestamp())
                    .append(",\"additional_data\":");
            if (note.getAdditionalData() != null) {
                // The metadata goes out as an escaped string, not as a nested object, so a client
                // must parse it a second time.
                response.append("\"").append(escapeJson(note.getAdditionalData())).append("\"");
            } else {
                response.append("null");
            }
            response.append("}");
        }
        response.append("]}");
        return response.toString();
    }

    private String escapeJson(String str) {
        // A null field becomes an empty string, e.g. a note with no staff name shows "staff":"".
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and control
        // characters are not doubled again, e.g. a\b" becomes a\\b\".
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}

/*
 * Removes a note by its numeric id from a POST that carries player and id query parameters. The
 * note is removed only when it belongs to the named player. The player is looked up by name, then
 * the note by id, and removeNote is composed in only when the note's owner UUID matches the
 * player's. Every other case resolves to false, which is answered with 404. The reply is sent from
 * the last asynchronous stage, and each stage turns failures into 500 errors.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

public class NotesRemoveHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Both repositories are fetched from the plugin's database manager once, when the handler is
     * constructed.
     */
    private final PlayerRepository playerRepository;
    private final NotesRepository notesRepository;

    public NotesRemoveHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.notesRepository = module.getPlugin().getDatabaseManager().getNotesRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // getQuery returns the decoded query, and the pairs below are split from it and used
            // as they are.
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&id=<note_id>");
                return;
            }

            String playerName = null;
            String noteIdStr = null;
            String[] params = query.split("&");
            for (String param : params) {
                // Without a split limit, a pair such as id=5=6 yields three parts and is skipped.
                // A repeated key keeps its last value.
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("id".equals(key)) {
                        noteIdStr = value;
                    }
                }
            }

            if (playerName == null || noteIdStr == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>&id=<note_id>");
                return;
            }

            int noteId;
            try {
                // parseInt accepts an optional sign, so -3 parses, while 3a or a value beyond the
                // int range falls to the catch and gets 400.
                noteId = Integer.parseInt(noteIdStr);
            } catch (NumberFormatException e) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid note ID. Must be a number.");
                return;
            }

            final String finalPlayerName = playerName;
            final int finalNoteId = noteId;
            
            // A null lookup result means no stored player has that name, and the request ends with
            // 404 before any note is read.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    // As in-game, the id must belong to the named player; another player's note is not found.
                    notesRepository.getNoteById(finalNoteId).thenCompose(note -> note != null && note.getPlayerUuid().equals(playerData.getUuid())
                            ? notesRepository.removeNote(finalNoteId) : CompletableFuture.completedFuture(false)).thenAccept(success -> {
                        try {
                            // success is false when the note does not exist, when it belongs to
                            // another player, or when removeNote reports false. All three cases
                            // give the same 404.
                            if (success) {
                                String response = "{\"success\":true,\"message\":\"Note removed successfully\",\"note_id\":" + 
                                               finalNoteId + ",\"player\":\"" + escapeJson(finalPlayerName) + "\"}";
                                WebApiServer.sendResponse(exchange, 200, response, "application/json");
                            } else {
                                WebApiServer.sendErrorResponse(exchange, 404, "Note not found or could not be removed");
                            }
                        } catch (IOException e) {
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error sending response");
                            } catch (IOException ex) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                            }
                        }
                    }).exceptionally(throwable -> {
                        // This is reached if getNoteById or removeNote fails, or if the
                        // composition or callback above throws at run time.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error removing note");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

                } catch (Exception e) {
                    // This catches errors thrown while the note lookup chain is being set up.
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                // This handles a failed player lookup and runtime exceptions escaping the outer
                // callback.
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });

        } catch (Exception e) {
            // Only errors raised before the asynchronous chain begins are reported here.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in NotesRemoveHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The backslash is escaped first so the escapes added for quotes and control characters are
     * not doubled. A null name yields an empty string.
     */
    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}

/*
 * Adds a note to a stored player from a POST that carries player and note query parameters. Each
 * key and value is URL-decoded, and the player is looked up by name in the player repository. That
 * lookup is then chained to notesRepository.addNote with the stored UUID and name and the author
 * label "API". The JSON reply is sent once the boolean result of the insert arrives. Each
 * asynchronous stage has its own catch or exceptionally handler, so a failure at any step is
 * answered with a 500 error.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

public class NotesAddHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Both repositories come from the plugin's database manager at construction time, so that
     * manager must be ready before the handler is created.
     */
    private final PlayerRepository playerRepository;
    private final NotesRepository notesRepository;

    public NotesAddHandler(WebApiModule module) {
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

            // The raw query is split before decoding, so a note may carry an encoded '&' or '='
            // without breaking the pair split.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&note=<content>");
                return;
            }

            String playerName = null;
            String noteContent = null;
            String[] params = query.split("&");
            for (String param : params) {
                // The limit of 2 keeps later '=' characters in the note text, so note=a=b stores
                // a=b.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // Each '+' is turned into %2B so it decodes to a literal plus, and spaces in
                    // the note must be sent as %20. For example, hi%20there+1 becomes 'hi
                    // there+1'.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("note".equals(key)) {
                        noteContent = value;
                    }
                }
            }

            // Both parameters must be present. An empty note, as in note=, passes this check
            // because its value is an empty string and not null.
            if (playerName == null || noteContent == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>&note=<content>");
                return;
            }

            final String finalPlayerName = playerName;
            final String finalNoteContent = noteContent;
            
            // The lookup is against stored player data, not online players, so offline players can
            // get notes. A null result means the name is unknown and ends with 404.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    // The UUID and name saved with the note come from the stored record, not from
                    // the request text.
                    notesRepository.addNote(playerData.getUuid(), playerData.getPlayerName(), finalNoteContent, "API")
                        .thenAccept(success -> {
                            try {
                                // A false result from addNote is reported as 500, and the reply
                                // echoes the name as given in the request.
                                if (success) {
                                    String response = "{\"success\":true,\"message\":\"Note added successfully\",\"player\":\"" + 
                                                   escapeJson(finalPlayerName) + "\"}";
                                    WebApiServer.sendResponse(exchange, 200, response, "application/json");
                                } else {
                                    WebApiServer.sendErrorResponse(exchange, 500, "Failed to add note");
                                }
                            } catch (IOException e) {
                                try {
                                    WebApiServer.sendErrorResponse(exchange, 500, "Error sending response");
                                } catch (IOException ex) {
                                    module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                                }
                            }
                        })
                        .exceptionally(throwable -> {
                            // This handles a failed insert future and any runtime exception thrown
                            // inside the success callback above.
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error adding note");
                            } catch (IOException e) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                            }
                            return null;
                        });

                } catch (Exception e) {
                    // This catches errors raised while addNote is called, before its future is
                    // returned.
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
            // Only failures before the asynchronous chain starts reach this catch, such as
            // URLDecoder rejecting %ZZ.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in NotesAddHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Backslashes are replaced first so the escapes for quotes and control characters are not
     * escaped again. null gives an empty string.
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

/*
 * Looks up one punishment history record by its numeric case id and returns it as JSON. handle
 * reads case_id from the query, parses it and asks the history repository asynchronously. It
 * answers from the callback: 404 when no record comes back, 200 with the body from
 * buildCaseResponse otherwise, and 500 when the lookup or the body building fails. handle returns
 * before the reply is written.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

public class CaseLookupHandler implements HttpHandler {
    private final WebApiModule module;
    private final HistoryRepository historyRepository;

    public CaseLookupHandler(WebApiModule module) {
        this.module = module;
        // Resolved once at construction and shared by all requests this handler serves.
        this.historyRepository = module.getPlugin().getDatabaseManager().getHistoryRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // getQuery returns the percent-decoded query, so case_id is used without further
            // decoding.
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?case_id=<case_id>");
                return;
            }

            String caseIdStr = null;
            String[] params = query.split("&");
            for (String param : params) {
                // A pair must split into exactly two parts; other keys are ignored and a repeated
                // case_id keeps the last value.
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];

                    if ("case_id".equals(key)) {
                        caseIdStr = value;
                    }
                }
            }

            if (caseIdStr == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?case_id=<case_id>");
                return;
            }

            int caseId;
            try {
                // "12" parses to 12, while "12a" or a value beyond the int range such as
                // 99999999999 throws and is answered with 400.
                caseId = Integer.parseInt(caseIdStr);
            } catch (NumberFormatException e) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid case ID format. Must be a number.");
                return;
            }

            CompletableFuture<HistoryEntry> caseFuture = historyRepository.getHistoryEntryByCaseId(caseId);
            // The reply is sent from this callback once the repository future completes.
            caseFuture.thenAccept(historyEntry -> {
                try {
                    if (historyEntry == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Case not found");
                        return;
                    }

                    // Only IOException from sending is caught below; a runtime exception while
                    // building the body escapes the lambda and ends up in exceptionally as a 500.
                    String response = buildCaseResponse(historyEntry);
                    WebApiServer.sendResponse(exchange, 200, response, "application/json");

                } catch (IOException e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error building response");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                try {
                    // Reached when the repository future fails or the callback above throws an
                    // unchecked exception.
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving case data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                // exceptionally must return a value; null completes the stage and is not used.
                return null;
            });

        } catch (Exception e) {
            // Covers synchronous failures in parsing or in starting the lookup; the send comes
            // before logging, so if it throws, the log lines are skipped.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in CaseLookupHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * case_id is written as a quoted string while timestamp, duration and active are bare JSON
     * values; type is appended without escaping, and null string fields become "".
     */
    private String buildCaseResponse(HistoryEntry entry) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        response.append("  \"case\": {\n");
        response.append("    \"case_id\": \"").append(entry.getCaseId()).append("\",\n");
        response.append("    \"type\": \"").append(entry.getPunishmentType()).append("\",\n");
        response.append("    \"target_name\": \"").append(escapeJson(entry.getTargetName())).append("\",\n");
        response.append("    \"target_uuid\": \"").append(entry.getTargetUuid().toString()).append("\",\n");
        response.append("    \"target_ip\": \"").append(escapeJson(entry.getTargetIp())).append("\",\n");
        response.append("    \"staff_name\": \"").append(escapeJson(entry.getStaffName())).append("\",\n");
        response.append("    \"staff_uuid\": \"").append(entry.getStaffUuid().toString()).append("\",\n");
        response.append("    \"reason\": \"").append(escapeJson(entry.getReason())).append("\",\n");
        response.append("    \"timestamp\": ").append(entry.getTimestamp()).append(",\n");
        response.append("    \"duration\": ").append(entry.getDuration()).append(",\n");
        response.append("    \"active\": ").append(entry.isActive()).append(",\n");
        response.append("    \"additional_data\": \"").append(escapeJson(entry.getAdditionalData())).append("\"\n");
        response.append("  }\n");
        response.append("}");
        return response.toString();
    }

    /**
     * Backslashes are escaped before quotes and control characters so the added backslashes are
     * not doubled, e.g. a"b becomes a\"b; null becomes "".
     */
    private String escapeJson(String str) {
        if (str == null)
            return "";
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}

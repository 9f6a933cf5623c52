/*
 * JSON-RPC 2.0 request built as a JSONObject subclass. Every constructor sets jsonrpc, id, method
 * and a params object holding the resource, and the array variants also add args. Ids are random
 * except in the forceId constructor, whose fixed ids let the reply be matched. toString appends a
 * line separator so each message is sent as a single line.
 */
package app.integrations.slobs.v2;

import java.util.Random;

import org.json.JSONObject;

public class StreamlabsOutgoingMessage extends JSONObject {

    public StreamlabsOutgoingMessage(String method, String resource) {
        this.put("jsonrpc", "2.0");
        // A random int that may be negative. Replies to these ids fall through to the generic
        // branches of the handler.
        this.put("id", new Random().nextInt());
        this.put("method", method);

        JSONObject params = new JSONObject();
        params.put("resource", resource);
        this.put("params", params);
    }

    public StreamlabsOutgoingMessage(String method, String resource, String[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);

        JSONObject params = new JSONObject();
        params.put("resource", resource);
        params.put("args", args);
        this.put("params", params);
    }

    public StreamlabsOutgoingMessage(String method, String resource, Boolean[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);

        JSONObject params = new JSONObject();
        params.put("resource", resource);
        params.put("args", args);
        this.put("params", params);
    }

    /**
     * This constructor takes no args, and its caller-chosen id is what the thread uses to route
     * the reply.
     */
    public StreamlabsOutgoingMessage(int forceId, String method, String resource) {
        this.put("jsonrpc", "2.0");
        this.put("id", forceId);
        this.put("method", method);

        JSONObject params = new JSONObject();
        params.put("resource", resource);
        this.put("params", params);
    }

    @Override
    public String toString() {
        return super.toString() + System.lineSeparator(); // each message ends with a line separator
    }
}

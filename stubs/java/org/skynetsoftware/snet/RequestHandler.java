// Stand-in for the snet library's RequestHandler: runs one request and brackets it on the main thread.
package org.skynetsoftware.snet;

public interface RequestHandler {

    /**
     * Called off the main thread; does the exchange and returns its parser.
     */
    ResponseParser handleRequest(int requestCode, Request request, boolean silent);

    void handlePreRequest(int requestCode, boolean silent);

    void handlePostRequest(int requestCode, Request request, ResponseParser response, boolean silent);

    void handleRequestCancelled(int requestCode, ResponseParser response, boolean silent);
}

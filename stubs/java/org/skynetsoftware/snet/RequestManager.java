// Stand-in for the snet library's RequestManager: runs requests and hands their results to the registered ResponseHandlers.
package org.skynetsoftware.snet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RequestManager {

    private static RequestManager instance;

    private final List<ResponseHandler> responseHandlers = new CopyOnWriteArrayList<>();
    private final List<PendingRequest> pendingRequests = new CopyOnWriteArrayList<>();

    public static void initialize(RequestManager requestManager) {
        instance = requestManager;
    }

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Runs the request's handler off the main thread. On the main thread: handlePreRequest before, then
     * handlePostRequest, the server message as the request's ResponseMessagePolicy allows, and onResponse of
     * every registered ResponseHandler.
     */
    public void executeAsync(final Request request, final int requestCode) {
        final RequestHandler handler = request.getRequestHandler();
        final PendingRequest pending = new PendingRequest(requestCode);
        pendingRequests.add(pending);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.handlePreRequest(requestCode, false);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final ResponseParser parser = handler.handleRequest(requestCode, request, false);
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                deliver(request, handler, requestCode, pending, parser);
                            }
                        });
                    }
                });
            }
        });
    }

    private void deliver(Request request, RequestHandler handler, int requestCode, PendingRequest pending, ResponseParser parser) {
        pendingRequests.remove(pending);
        handler.handlePostRequest(requestCode, request, parser, false);
        if (pending.cancelled) {
            handler.handleRequestCancelled(requestCode, parser, pending.silent);
            return;
        }
        int status = parser.getResponseStatus();
        String message = parser.getResponseMessage();
        ResponseHandler.ResponseMessagePolicy policy = request.getResponseMessagePolicy();
        if (message != null && (status == 0 ? policy.showSuccessMessages : policy.showErrorMessages)) {
            SNet.getInstance().getUI().showMessage(message);
        }
        // The list is a copy-on-write list, so handlers may remove themselves while it is walked.
        for (ResponseHandler responseHandler : responseHandlers) {
            responseHandler.onResponse(requestCode, status, parser);
        }
    }

    /**
     * Runs the request's handler on the calling thread and returns its parser; nothing else is called.
     */
    public ResponseParser executeSync(Request request, int requestCode) {
        return request.getRequestHandler().handleRequest(requestCode, request, true);
    }

    /**
     * Requests with this code that have not delivered yet deliver nothing: their handler gets
     * handleRequestCancelled (with the given silent flag) instead of the ResponseHandlers being called.
     */
    public void cancel(int requestCode, boolean silent) {
        for (PendingRequest pending : pendingRequests) {
            if (pending.requestCode == requestCode) {
                pending.silent = silent;
                pending.cancelled = true;
            }
        }
    }

    public void addResponseHandler(ResponseHandler responseHandler) {
        responseHandlers.add(responseHandler);
    }

    public void removeResponseHandler(ResponseHandler responseHandler) {
        responseHandlers.remove(responseHandler);
    }

    protected abstract void runInBackground(Runnable task);

    protected abstract void runOnMainThread(Runnable task);

    private static class PendingRequest {
        final int requestCode;
        volatile boolean cancelled;
        volatile boolean silent;

        PendingRequest(int requestCode) {
            this.requestCode = requestCode;
        }
    }
}

// Stand-in for the snet library's ResponseHandler: receives the results of RequestManager.executeAsync.
package org.skynetsoftware.snet;

public interface ResponseHandler {

    /**
     * Called on the main thread for every finished request; status 0 means success.
     */
    void onResponse(int requestCode, int status, ResponseParser response);

    /**
     * Whether the server message of a request is shown as a toast, for successful and failed requests.
     */
    class ResponseMessagePolicy {
        boolean showErrorMessages = true;
        boolean showSuccessMessages = true;

        public ResponseMessagePolicy showErrorMessages(boolean show) {
            showErrorMessages = show;
            return this;
        }

        public ResponseMessagePolicy showSuccessMessages(boolean show) {
            showSuccessMessages = show;
            return this;
        }
    }
}

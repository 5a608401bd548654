/*
 * Contract a caller implements to receive the outcome of a server request: either a failure with
 * its codes and cause, or the response.
 */
package b3;

/**
 * Receives the answer to a server request, on the main thread. requestCode names the request;
 * on failure statusCode is the server's status (or the fault's code) and extra the cause, if any.
 */
public interface CallbackListener {

    void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra);

    boolean onRequestResponse(int requestCode, Object response, int extraCode);
}

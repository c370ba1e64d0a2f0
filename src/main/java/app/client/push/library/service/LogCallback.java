package app.client.push.library.service;

import java.util.HashMap;

/**
 * Outcome of a log upload to the log server.
 */
public interface LogCallback {

    void onLogRequestSuccess(String url, HashMap<String, String> params, String result);

    void onLogRequestFail(String url, HashMap<String, String> params, String result);
}

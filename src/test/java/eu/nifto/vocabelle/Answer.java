/*
 * Records, for one channel call made from a test, whether it was answered and with which value or
 * error code. call runs onMethodCall synchronously, so an answer given later, as for waitForShare,
 * arrives after call returns.
 */
package eu.nifto.vocabelle;

import messaging.ResultHandler;

/**
 * Plays the Dart side's end of one channel call: keeps what the call answered.
 */
final class Answer implements ResultHandler {
    boolean answered;
    Object value;
    String errorCode;

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answered = true;
        // The message and details are not kept, because the tests compare only the code.
        this.errorCode = errorCode;
    }

    static Answer call(MainActivity activity, String method, Object arguments) {
        var answer = new Answer();
        activity.onMethodCall(method, (org.json.JSONObject) arguments, answer);
        return answer;
    }
}

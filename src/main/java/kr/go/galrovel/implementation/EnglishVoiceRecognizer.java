/*
 * Runs repeated en-US speech recognition through one shared instance that acts as its own
 * RecognitionListener. start stores the activity and callback and sets active, then startListening
 * builds a free-form intent and starts the platform recognizer on the UI thread. Results and
 * recoverable errors call startListening again, so listening loops until stop clears active and
 * destroys the recognizer. A Timer armed in onReadyForSpeech reports a speech timeout after 10
 * seconds if speech never begins. Callers learn of readiness, speech start and end, results and
 * non-restart errors through RecognitionCallback.
 */
package kr.go.galrovel.implementation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.utils.Logger;

public class EnglishVoiceRecognizer implements RecognitionListener {

    /**
     * Built from the Class's toString, so the tag reads "class " followed by the full class name.
     */
    private static final String TAG = "" + EnglishVoiceRecognizer.class;
    private static EnglishVoiceRecognizer instance;
    /**
     * Static and replaced on every start call; startListening, stop, onError and
     * getOrCreateRecognizer all read it.
     */
    private static Activity activity;
    private RecognitionCallback callback;
    /**
     * Gates startListening and the restart runnable. stop clears it before its asynchronous
     * teardown, so restarts already queued return early.
     */
    private boolean active = false;

    /**
     * Created lazily from the stored activity. stop destroys it and sets it to null, so the next
     * cycle builds a fresh one.
     */
    private SpeechRecognizer recognizer = null;
    private Timer timeoutTimer = null;
    private Intent intent;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static EnglishVoiceRecognizer getInstance() {
        if (null == instance) {
            instance = new EnglishVoiceRecognizer();
        }
        return instance;
    }

    /**
     * Reached only from runnables posted with runOnUiThread, which matches the platform rule that
     * SpeechRecognizer is used on the main thread.
     */
    private SpeechRecognizer getOrCreateRecognizer() {
        if (null == recognizer) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
        }

        return recognizer;
    }

    /**
     * Must run before startListening or stop, because both dereference the static activity.
     * Calling it again replaces the callback and starts a new cycle.
     */
    public void start(Activity activity, RecognitionCallback callback) {
        EnglishVoiceRecognizer.activity = activity;

        this.callback = callback;

        this.active = true;
        startListening();
    }

    public void startListening() {
        Logger.log(TAG, "startVoiceRecognitionCycle");

        // This early return is what ends the loop once stop has cleared active.
        if (!this.active) {
            Logger.log(TAG, "isActive: " + this.active);
            return;
        }

        // The intent is kept in a field because the posted runnable reads it later. A new one is
        // built for each cycle.
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                activity.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        getOrCreateRecognizer().startListening(intent);
                        // startListening 실패시 onError 가 호출됨.
                    }
                } catch (NullPointerException npe) {
                    Logger.error(npe);
                    System.out.println("NullPointerException occured.");
                } catch (Exception ex) {
                    Logger.error(ex);
                    System.out.println("Exception occured.");
                }

            }
        });

    }

    /**
     * active is cleared at once and the teardown is posted. Cancelling the timer keeps a pending
     * SilenceTimeoutTask from firing onError after stop.
     */
    public void stop() {
        active = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    if (null != recognizer) {
                        recognizer.destroy();
                        recognizer = null;
                    }
                } catch (NullPointerException npe) {
                    Logger.error(npe);
                    System.out.println("NullPointerException occured.");
                } catch (Exception ex) {
                    Logger.error(ex);
                    System.out.println("Exception occured.");
                }

            }
        });

    }

    @Override
    public void onBeginningOfSpeech() {
        // Speech has begun, so the 10-second silence timeout is cancelled. A new one is armed only
        // at the next onReadyForSpeech.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // callback is not null-checked here, so it relies on start having set it.
        callback.onSpeechStarted();

    }


    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        callback.onSpeechEnded();
    }

    /**
     * Audio, server, no-match, speech-timeout and unknown codes cancel the session and listen
     * again. Client, permission and network errors are reported through onRecognitionError without a
     * restart.
     */
    @Override
    public void onError(int errorCode) {
        String errorMessage;
        // The flag starts false, so any case that does not set it goes to the onRecognitionError
        // branch. For example, ERROR_NO_MATCH gives "No match" and a restart, while ERROR_NETWORK
        // gives "Network error" and is reported.
        boolean needsRestart = false;

        switch (errorCode) {

            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                needsRestart = true;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                needsRestart = true;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                needsRestart = true;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                // Busy stops the cycle, and because needsRestart stays false, the error is also
                // reported through onRecognitionError.
                stop();
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                needsRestart = true;
                break;
            // Any code not listed above is labelled "Not recognised" and restarted like the
            // recoverable errors.
            default:
                errorMessage = "Not recognised";
                needsRestart = true;
                break;
        }

        String errorLog = "onError code:" + errorCode + " message: " + errorMessage;
        // if errorCode == 9 then the app requires the android.permission.RECORD_AUDIO, and the user has to enable it in the settings
        // 오디오 인식과 관련해 오류 발생시 결과를 반환하던 부분을 정지하고 다시 시작하도록 함
        if (needsRestart) {
            // The restart runs on the main thread. startListening does nothing if stop() ran in
            // the meantime.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 진행 중인 인식을 취소하고 다시 시작
                    if (!active) {
                        return;
                    }
                    // Cancelling the current session first lets startListening issue a new request
                    // on the same recognizer object.
                    getOrCreateRecognizer().cancel();
                    startListening();
                }
            });

        } else {
            // 음성 인식 시작 실패 메시지를 받을 콜백
            callback.onRecognitionError(errorMessage);
        }

    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The previous timer is cancelled before it is replaced, so at most one timeout is
        // pending. 10000 ms is 10 seconds.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        // If onBeginningOfSpeech does not cancel it first, the task calls onError with
        // ERROR_SPEECH_TIMEOUT, which takes the restart path.
        timeoutTimer.schedule(new SilenceTimeoutTask(), 10000);

        if (callback != null) {
            callback.onReady();
        }
    }

    @Override
    public void onResults(Bundle results) {
        // The next cycle is queued on the UI thread before the results are handed to the callback,
        // so listening carries on while the callback works.
        startListening();
        StringBuilder sb = new StringBuilder();
        // Join the confidence scores into a String
        float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        // The scores array can be missing. For {0.9, 0.4} the builder holds "0.9 0.4 ".
        if (scores != null) {
            for (int i = 0; i < scores.length; i++) {
                sb.append(scores[i]);
                sb.append(" ");
            }
        }

        String msgResult = "onResults: " + results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) + " scores: " + sb.toString();

        // 음성 인식에 대한 결과값들을 반환해줄 콜백
        if (results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null) {
            callback.onRecognitionResults(this, results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        }

    }


    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * onRecognitionError receives only the codes that are not restarted. onReady follows
     * onReadyForSpeech, and onSpeechStarted and onSpeechEnded follow the matching listener events.
     */
    public interface RecognitionCallback {

        void onRecognitionError(String errorMessage);

        void onRecognitionResults(EnglishVoiceRecognizer recognizer, ArrayList<String> rawResults);

        void onSpeechStarted();

        void onReady();

        void onSpeechEnded();
    }

    /**
     * Runs on the Timer's own background thread and feeds the same error path as a platform speech
     * timeout. The restart that follows is posted back to the UI thread.
     */
    public class SilenceTimeoutTask extends TimerTask {
        public void run() {
            onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
    }
}

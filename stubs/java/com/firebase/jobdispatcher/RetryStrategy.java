// Stand-in for Firebase JobDispatcher's RetryStrategy, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * How a failed job is retried: exponential back-off from 30 s up to one hour.
 */
public class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    final int initialBackoffSeconds;
    final int maximumBackoffSeconds;

    private RetryStrategy(int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }
}

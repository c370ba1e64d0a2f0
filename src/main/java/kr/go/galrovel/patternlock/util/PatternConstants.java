/*
 * Holds two shared defaults: a null preference string and a true flag.
 */
package kr.go.galrovel.patternlock.util;

public class PatternConstants {
    public static final String defaultPrefValue = null;
    public static final Boolean defaultFlag = true;
}

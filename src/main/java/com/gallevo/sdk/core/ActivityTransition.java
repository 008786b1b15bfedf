/*
 * Holds a transition's detection source and its from and to activities; the one-argument
 * constructor leaves both activities null, so readers must expect null there.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.RecognizedActivity;

public class ActivityTransition {
    public DetectionSource transitionType;
    public RecognizedActivity fromActivity, toActivity;

    public ActivityTransition(DetectionSource type) {
        transitionType = type;
        fromActivity = null;
        toActivity = null;
    }

    public ActivityTransition(DetectionSource type, RecognizedActivity from, RecognizedActivity to) {
        toActivity = to;
        transitionType = type;
        fromActivity = from;
    }

}

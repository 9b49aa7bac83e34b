/*
 * Recognises touch and gesture RuntimeExceptions that callers may ignore. isIgnored runs each
 * throwable through one combined predicate built once from four message checks. Each check accepts
 * only a RuntimeException whose message contains its phrase, ignoring case.
 */
package com.zaldevik.fx.app.utils;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

import java.util.Arrays;

import javax.annotation.Nullable;

public class IgnoredExceptions {

    /**
     * Built once at class load and combined through CommonPredicates.anyOf; adding a phrase means
     * adding one more isRuntimeExceptionAndContains entry here.
     */
    private static final Predicate<Throwable> filter = CommonPredicates.anyOf(Arrays.asList(
            isRuntimeExceptionAndContains("WRONG NUMBER OF TOUCH POINTS REPORTED"),
            isRuntimeExceptionAndContains("TOO MANY TOUCH POINTS REPORTED"),
            isRuntimeExceptionAndContains("PLATFORM REPORTED WRONG TOUCH POINT ID"),
            isRuntimeExceptionAndContains("ERROR IN SWIPE GESTURE RECOGNITION: RELEASED UNKNOWN TOUCH POINT")
    ));

    public static boolean isIgnored(Throwable t) {
        return filter.apply(t);
    }


    private static Predicate<Throwable> isRuntimeExceptionAndContains(final String s) {
        // Both the pattern and the message are upper-cased, so the match ignores case.
        final String pattern = s.toUpperCase();
        return new Predicate<Throwable>() {
            @Override
            public boolean apply(@Nullable Throwable input) {


                // A null message becomes the empty string, so such an exception matches none of
                // the phrases instead of failing.
                return  (input instanceof RuntimeException) &&

                        Optional.fromNullable(input.getMessage())
                                .or("")
                                .toUpperCase()
                                .contains(pattern);


            }
        };
    }

}

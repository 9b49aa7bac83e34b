/*
 * Declares adding a question from a template and checking a nesting limit.
 */
package com.zaldevik.bl.beans;

public interface HasQuestion {
    Question addQuest(Question questionTemplate);
    boolean checkNestedLimit(int limit, Question question);
}

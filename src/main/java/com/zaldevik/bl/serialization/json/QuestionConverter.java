/*
 * Sets each answer of a deserialized question to point at that question as parent; a question with
 * a null answer list is returned as is.
 */
package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Question;
import com.fasterxml.jackson.databind.util.StdConverter;

/**
 * Handle parent/child resolution when an object is deserialized
 */
public class QuestionConverter extends StdConverter<Question,Question> {
	@Override
	public Question convert(Question question) {
		if(question.getAnswers() == null) return question;

		for(Answer a : question.getAnswers()){
			a.setParent(question);
		}

		return question;
	}
}

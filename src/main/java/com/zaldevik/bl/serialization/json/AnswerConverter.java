/*
 * Links each question of a deserialized answer back to that answer as its parent; an answer
 * without a question list is returned unchanged.
 */
package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Question;
import com.fasterxml.jackson.databind.util.StdConverter;

/**
 * Handle parent/child resolution when an object is deserialized
 */
public class AnswerConverter extends StdConverter<Answer,Answer> {
	@Override
	public Answer convert(Answer answer) {
		if(answer.getQuestions() == null) return answer;

		for(Question q : answer.getQuestions()){
			q.setParent(answer);
		}

		return answer;
	}
}

/*
 * Checks that the FAQ list filters its questions by typed text and opens FaqAnswerActivity for a
 * tapped question. The answer screen receives the question's index in the full string arrays and
 * shows that question and answer. Both screens must finish from their back controls.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppResources;

/** The FAQ (issue 10 job 2), as the info list opens it. */
@RunWith(RobolectricTestRunner.class)
public class FaqListActivityTest {

    @Test
    public void typingFiltersTheQuestionsAndATapOpensItsAnswer() {
        FaqListActivity faq = Robolectric.buildActivity(FaqListActivity.class).setup().get();
        String[] questions = faq.getResources().getStringArray(AppResources.array.faqQuestions);
        ListView list = faq.findViewById(AppResources.id.listView);
        assertEquals(questions.length, list.getAdapter().getCount());

        ((SearchView) faq.findViewById(AppResources.id.searchView)).setQuery("night", false);
        // Only one question contains "night". The tap on filtered row 0 must send that question's
        // index in the full list, 2, not its row 0.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(faq).getNextStartedActivity();
        assertEquals(FaqAnswerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("position", -1));

        FaqAnswerActivity answer = Robolectric.buildActivity(FaqAnswerActivity.class, open).setup().get();
        assertEquals(questions[2], ((TextView) answer.findViewById(AppResources.id.tvQuestion)).getText().toString());
        assertEquals(faq.getResources().getStringArray(AppResources.array.faqAnswers)[2],
                ((TextView) answer.findViewById(AppResources.id.tvAnswer)).getText().toString());
        // The close control is reached as the second child of the answer layout's root view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) answer.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        assertTrue(answer.isFinishing());

        // bLeft closes the list screen as well.
        faq.findViewById(AppResources.id.bLeft).performClick();
        assertTrue(faq.isFinishing());
    }
}

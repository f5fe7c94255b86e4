/*
 * Full-screen display of one FAQ entry. The intent's "position" extra indexes the faqQuestions and
 * faqAnswers string arrays in parallel, so the two arrays must keep the same order and length.
 * onCreate removes the title and sets fullscreen before setting the content, then populateViews
 * fills both text views; the close button finishes the activity.
 */
package com.dratara.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import unnamed.BaseActivity;
import unnamed.AppResources;

public class FaqAnswerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(AppResources.layout.activity_faqanswer);
        populateViews();
    }

    private void populateViews() {

        int position = getIntent().getIntExtra("position", -1);
        String[] questions = getResources().getStringArray(AppResources.array.faqQuestions);
        String[] answers = getResources().getStringArray(AppResources.array.faqAnswers);

        TextView question = (TextView) findViewById(AppResources.id.tvQuestion);
        question.setText(questions[position]);

        TextView answer = (TextView) findViewById(AppResources.id.tvAnswer);
        answer.setText(answers[position]);
    }

    public void onCloseBtnTapped(View sender) {
        finish();
    }
}

/*
 * Lists the questions from faqQuestions, filters them on every keystroke, and opens
 * FaqAnswerActivity for a tapped question. The adapter wraps the items list, which
 * onQueryTextChange empties and refills in place. onItemClick maps the tapped row's text back to
 * its index in the full array, because the row position counts only the filtered rows.
 */
package com.dratara.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.AppResources;
import unnamed.TipView;
import unnamed.TipAction;

public class FaqListActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private TipView toolbar;

    private ListView listView;
    /**
     * The backing list held by the adapter; it must be changed in place, not reassigned, or the
     * adapter keeps showing the old list.
     */
    private List<String> items;
    private ArrayAdapter adapter;

    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(AppResources.layout.activity_faqlist);

        initViews();
    }

    private void initViews() {

        String cancelText = getString(AppResources.string.general_cancel);
        TipAction cancel = new TipAction(cancelText, new TipAction.ActionCallback() {

            @Override
            public void perform() {
                finish();
            }
        });

        toolbar = new TipView(findViewById(AppResources.id.toolbar), getString(AppResources.string.faqTitle),cancel, null);

        listView = (ListView) findViewById(AppResources.id.listView);
        items = new ArrayList<String>();
        items.addAll(Arrays.asList(getResources().getStringArray(AppResources.array.faqQuestions)));

        adapter = new ArrayAdapter<String>(this, AppResources.layout.listitem_faq, android.R.id.text1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        searchView = (SearchView) findViewById(AppResources.id.searchView);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);

        searchView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets every key event go on to the view's default handling.
                return false;
            }
        } );
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Intent i = new Intent(this, FaqAnswerActivity.class);
        TextView t = (TextView) v.findViewById(android.R.id.text1);

        String[] questions = getResources().getStringArray(AppResources.array.faqQuestions);

        // If filtering leaves only the fifth question, the tapped row is position 0 but the extra
        // carries 4. The first exact match wins, so with duplicate questions the earlier answer
        // opens; with no match, nothing starts.
        for ( int j = 0; j < questions.length; j++ ) {
            if ( questions[j].equals(t.getText()) ) {
                i.putExtra("position", j);
                startActivity(i);
                break;
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String string) {
        // Filtering already happened as the user typed, so submitting only drops focus from the
        // field.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String string) {
        String[] questions = getResources().getStringArray(AppResources.array.faqQuestions);
        List<String> m = new ArrayList<>();

        // An empty string restores every question. Otherwise matching is a case-sensitive
        // substring test, so "Radio" does not match "radio".
        if ( string.length() == 0 ) {
            m = Arrays.asList(questions);

        } else {
            for (int j = 0; j < questions.length; j++) {
                if (questions[j].contains(string)) {
                    m.add(questions[j]);
                }
            }
        }

        // Clearing and refilling the same list and then notifying is what makes the ListView
        // redraw with the filtered rows.
        items.clear();
        items.addAll(m);
        adapter.notifyDataSetChanged();

        return false;
    }
}

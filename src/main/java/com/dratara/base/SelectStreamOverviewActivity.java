/*
 * Shows four content panes in a TabHost whose own tab headers are hidden, switching them from a
 * bottom navigation bar instead. setupTabs adds the panes in a fixed order, and selectTab maps
 * each bottom-bar item to that pane's index. Results from launched screens either finish this
 * activity with the same result or go on to the What's Hot fragment.
 */
package com.dratara.base;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.BottomNavigationHelper;

/**
 * Activity for displaying the 4 tabs: What's Hot, Country, Category, Search
 */
public class SelectStreamOverviewActivity extends BaseActivity {
    private TabHost tabHost;
    private BottomNavigationView bottomBar;
    /**
     * Only used to forward activity results this activity does not handle itself.
     */
    private Fragment whatsHotFragment;

    private static String logTag = "SelectStreamOverviewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_selectstreamoverview);
        this.setupTabs();


    }


    private void setupTabs() {
        this.whatsHotFragment = getFragmentManager().findFragmentById(AppResources.id.fragmentWhatsHot);

        this.tabHost = (TabHost) findViewById(AppResources.id.tabHost);
        // setup must run before tabs are added when the TabHost is found by id rather than hosted
        // by a TabActivity.
        tabHost.setup();

        // hide tab headers
        TabWidget tabWidget = tabHost.getTabWidget();
        // Headers are hidden because navigation happens through the bottom bar.
        tabWidget.setVisibility(View.GONE);

        TabHost.TabSpec whatsHotTab = tabHost.newTabSpec("What's hot");
        whatsHotTab.setIndicator("What's hot");
        whatsHotTab.setContent(AppResources.id.tab_whatshot);
        // Tabs get indexes in the order added: What's hot 0, Land 1, Genre 2, Suchen 3; selectTab
        // depends on this order.
        tabHost.addTab(whatsHotTab);

        TabHost.TabSpec countryTab = tabHost.newTabSpec("Land");
        countryTab.setIndicator("Land");
        countryTab.setContent(AppResources.id.tab_country);
        tabHost.addTab(countryTab);

        TabHost.TabSpec categoryTab = tabHost.newTabSpec("Genre");
        categoryTab.setIndicator("Genre");
        categoryTab.setContent(AppResources.id.tab_category);
        tabHost.addTab(categoryTab);

        TabHost.TabSpec searchTab = tabHost.newTabSpec("Suchen");
        searchTab.setIndicator("Suchen");
        searchTab.setContent(AppResources.id.tab_search);
        tabHost.addTab(searchTab);

        this.bottomBar = (BottomNavigationView) findViewById(AppResources.id.bottomBar);
        BottomNavigationHelper.configure(this.bottomBar);

        this.bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleNavItem(item.getItemId());
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with OK means a stream was chosen further on; its data is passed
        // unchanged to this activity's caller.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Everything else, including a cancel for request 1, goes to the fragment.
            this.whatsHotFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleNavItem(int itemId) {
        this.selectTab(itemId);
    }

    public void selectTab(int navItemId) {
        // An id matching none of the four items leaves the current tab unchanged.
        if (navItemId == AppResources.id.bottomBarItemHot) this.tabHost.setCurrentTab(0);
        else if (navItemId == AppResources.id.bottomBarItemCountry) this.tabHost.setCurrentTab(1);
        else if (navItemId == AppResources.id.bottomBarItemGenre) this.tabHost.setCurrentTab(2);
        else if (navItemId == AppResources.id.bottomBarItemSearch) this.tabHost.setCurrentTab(3);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the slide animation overrides the default exit transition.
        overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
    }
}

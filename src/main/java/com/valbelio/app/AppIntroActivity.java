/*
 * Shows a three-slide intro built from string and drawable resources, with the skip button hidden
 * and going back locked. Finishing through done or skip sets RESULT_OK before closing.
 * AlarmListActivity starts it with request code 2 and leaves that code out of its own intro check.
 */
package com.valbelio.app;

import android.app.Activity;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;

import androidx.fragment.app.Fragment;

import unnamed.AppIntroSlideFragment;

public class AppIntroActivity extends AppIntro {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides appear in the order they are added; the third slide uses the _6 resources.
		addIntroSlide(getString(R.string.instructions_general_1_title), 
				getString(R.string.instructions_general_1_content), 
				R.drawable.intro_bedrlogo);
		addIntroSlide(getString(R.string.instructions_general_2_title), 
				getString(R.string.instructions_general_2_content), 
				R.drawable.intro_alarmclock);
		addIntroSlide(getString(R.string.instructions_general_6_title), 
				getString(R.string.instructions_general_6_content), 
				R.drawable.intro_thumbsup);
		
		setBarColor(this.getResources().getColor(R.color.baseColorTooltipGreen));
		setSeparatorColor(this.getResources().getColor(R.color.baseColorTooltipGreen));
		
		// Skip is hidden, but onSkipPressed still returns RESULT_OK if skip is ever enabled.
		showSkipButton(false);

        setProgressButtonEnabled(true);
        setVibrate(true);
        setVibrateIntensity(30);
        setGoBackLock(true);
	}
	
	/**
	 * Passes the title, description and drawable id to the slide through its arguments bundle
	 * under the fragment's own keys, so they survive fragment recreation.
	 */
	private void addIntroSlide(String title, String description, int drawable){
		AppIntroSlideFragment slide = new AppIntroSlideFragment();
		Bundle argsIntro = new Bundle();
		argsIntro.putString(AppIntroSlideFragment.titleKey, title);
		argsIntro.putString(AppIntroSlideFragment.descriptionKey, description);
		argsIntro.putInt(AppIntroSlideFragment.drawableKey, drawable);
		slide.setArguments(argsIntro);

        addSlide(slide);
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		// The result is set before finish() so that it reaches the caller.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onSlideChanged(Fragment oldFragment, Fragment newFragment){
		super.onSlideChanged(oldFragment, newFragment);
	}
}

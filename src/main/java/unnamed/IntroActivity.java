/*
 * Shows a six-slide introduction built on AppIntro. Each slide is an AppIntroSlideFragment that
 * gets its title, description and image through its arguments bundle. The Skip button is hidden
 * and the progress button is enabled. Both the done and skip handlers set RESULT_OK and finish, so
 * a caller waiting for a result gets the same outcome either way.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added, from the first instruction to the sixth.
        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_1_title),
                this.getString(AppResources.string.instructions_general_1_content),
                AppResources.drawable.intro_bedrlogo);

        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_2_title),
                this.getString(AppResources.string.instructions_general_2_content),
                AppResources.drawable.intro_alarmclock);

        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_3_title),
                this.getString(AppResources.string.instructions_general_3_content),
                AppResources.drawable.intro_night);

        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_4_title),
                this.getString(AppResources.string.instructions_general_4_content),
                AppResources.drawable.intro_rotate);

        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_5_title),
                this.getString(AppResources.string.instructions_general_5_content),
                AppResources.drawable.intro_bed);

        addInstructionSlide(
                this.getString(AppResources.string.instructions_general_6_title),
                this.getString(AppResources.string.instructions_general_6_content),
                AppResources.drawable.intro_thumbsup);

        // Override bar/separator color.
        setBarColor(Color.parseColor(""));
        setSeparatorColor(Color.parseColor(""));

        // Hide the Skip button.
        showSkipButton(false);
        setProgressButtonEnabled(true);

        setVibrate(true);
        // Passed as the library's vibration intensity because vibration is on.
        setVibrateIntensity(30);

        setGoBackLock(true);
    }

    /**
     * Puts the three values under the fragment's own key constants so the fragment can read them
     * back after it is created. The arguments are attached before addSlide, so the bundle is in
     * place before the library shows the slide.
     */
    private void addInstructionSlide(String title, String description, int drawable) {
        AppIntroSlideFragment slide = new AppIntroSlideFragment();

        Bundle arguments = new Bundle();
        arguments.putString(AppIntroSlideFragment.titleKey, title);
        arguments.putString(AppIntroSlideFragment.descriptionKey, description);
        arguments.putInt(AppIntroSlideFragment.drawableKey, drawable);

        slide.setArguments(arguments);

        addSlide(slide);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // The result is set before finish so it is delivered to the caller when the activity
        // closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only defers to the library; no per-slide behaviour is added.
        super.onSlideChanged(oldFragment, newFragment);
    }
}

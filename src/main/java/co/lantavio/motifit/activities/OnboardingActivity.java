/*
 * Builds a full-screen, seven-slide welcome flow on the material-intro IntroActivity and moves on
 * to the main screen when the user taps the last slide's button. All the work happens in onCreate.
 * It turns on fullscreen before the superclass sets up, then configures the back and next buttons
 * and a navigation policy. It then adds the slides in the order they are shown. The fourth slide
 * carries a runtime permission request whose list depends on the platform level. The activity
 * keeps no fields of its own, so nothing is shared between calls.
 */
package co.lantavio.motifit.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import co.lantavio.motifit.R;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

/**
 * A {@link com.heinrichreimersoftware.materialintro.app.IntroActivity} implementation which shows a
 * welcome screen and requests permissions
 */
public class OnboardingActivity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setFullscreen(true);

        super.onCreate(savedInstanceState);

        setButtonBackFunction(BUTTON_BACK_FUNCTION_BACK);
        setButtonNextFunction(BUTTON_NEXT_FUNCTION_NEXT);

        setButtonBackVisible(true);
        setButtonNextVisible(true);

        // The policy answers true for every position in both directions, so this activity never
        // blocks moving between slides.
        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int position) {
                return true;
            }

            @Override
            public boolean canGoBackward(int position) {
                return true;
            }
        });

        addSlide(new SimpleSlide.Builder()
                .title(R.string.onboarding_slide1_title)
                .description(R.string.onboarding_slide1_text)
                .image(R.mipmap.ic_motifit_128px)
                .background(R.color.defaultWindowBackgroundColor)
                .backgroundDark(R.color.defaultWindowBackgroundColorDarker)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title("")
                .description(R.string.onboarding_slide2_text)
                .image(R.mipmap.onb_rings_378px)
                .background(R.color.defaultWindowBackgroundColor)
                .backgroundDark(R.color.defaultWindowBackgroundColorDarker)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title("")
                .description(R.string.onboarding_slide3_text)
                .image(R.mipmap.onb_watch)
                .background(R.color.zoneWarmUpColor)
                .backgroundDark(R.color.zoneWarmUpDarkColor)
                .build());


        // Fine location is always requested. BODY_SENSORS exists only from API level 20
        // (KITKAT_WATCH), so on an API 19 device the array keeps its single entry. On API 20 or
        // later it is replaced by a two-entry array.
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS};
        }

        // Only this slide carries the permissions array built above; none of the other slides asks
        // for anything.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.onboarding_slide4_title)
                .description(R.string.onboarding_slide4_text)
                .image(R.mipmap.onb_cardio_white_96px)
                .background(R.color.zoneFitnessColor)
                .backgroundDark(R.color.zoneFitnessDarkColor)
                .permissions(permissions)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.onboarding_slide5_title)
                .description(R.string.onboarding_slide5_text)
                .image(R.mipmap.onb_cycling_white_96px)
                .background(R.color.zoneHardCoreColor)
                .backgroundDark(R.color.zoneHardCoreDarkColor)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.onboarding_slide6_title)
                .description(R.string.onboarding_slide6_text)
                .image(R.mipmap.onb_running_white_96px)
                .background(R.color.primary)
                .backgroundDark(R.color.primary_dark)
                .build());

        // Final slide; its call-to-action button is what moves the user on to MainActivity.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.onboarding_slide7_title)
                .description(R.string.onboarding_slide7_text)
                .image(R.mipmap.ic_motifit_128px)
                .background(R.color.defaultWindowBackgroundColor)
                .backgroundDark(R.color.defaultWindowBackgroundColorDarker)
                .buttonCtaLabel(R.string.ok)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // MainActivity is started first and this activity is finished after it.
                        // That removes onboarding from the back stack, so pressing back from the
                        // main screen does not bring the slides back.
                        Intent mainActivityIntent = new Intent(OnboardingActivity.this, MainActivity.class);
                        startActivity(mainActivityIntent);
                        finish();
                    }
                })
                .build());
    }
}

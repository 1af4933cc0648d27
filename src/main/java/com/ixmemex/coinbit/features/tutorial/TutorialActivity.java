/*
 * Runs a step-by-step tutorial that cross-fades through a fixed sequence of full-screen images,
 * then records that the tutorial was shown and opens HomeActivity2. The Next and Back listeners
 * share currentStep, and each press picks which pair of images to fade between. transitionImage
 * fades the old image out and shows the new one only when that fade ends; a null target ends the
 * tutorial instead. Arrow, close and finish controls blink through blinkView, which animates only
 * views that are visible, so the blink is re-applied after each visibility change.
 */
package com.ixmemex.coinbit.features.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixmemex.coinbit.R;
import com.ixmemex.coinbit.features.HomeActivity2;
import app.account.AccountUtil;

public class TutorialActivity extends AppCompatActivity {

    private ImageView tutorialImage0;
    private ImageView tutorialImage1;
    private ImageView tutorialImage2;
    private ImageView tutorialImage20;
    private ImageView tutorialImage30;
    private ImageView tutorialImage40;
    private ImageView tutorialImage50;
    private TextView appNameText;
    private TextView welcomeText;
    private TextView finishButton;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView closeButton;
    private ConstraintLayout prevButtonLayout;
    private ConstraintLayout nextButtonLayout;
    private int initialStep = 1;
    /**
     * Index of the image on screen: 0 is tutorialImage1, 1 is tutorialImage2, then 2 to 5 map to
     * tutorialImage20, 30, 40 and 50.
     */
    private int currentStep = 0;

    /**
     * NEW_TASK with CLEAR_TASK removes any existing activities in the task, so the tutorial
     * becomes its root and can be started from a non-activity context.
     */
    public static Intent buildLaunchIntent(Context targetContext){
        Intent intent = new Intent(targetContext, TutorialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Runs an endless one-second fade from opaque to clear and back; a view that is not VISIBLE at
     * call time gets no animation.
     */
    private void blinkView(View targetView) {
        if (targetView.getVisibility() == View.VISIBLE) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(1000);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            targetView.startAnimation(anim);
        }
    }

    private void blinkButtons() {
        blinkView(leftButton);
        blinkView(rightButton);
        blinkView(closeButton);
        blinkView(finishButton);
    }

    /**
     * Shows the toast, stores the "tutorial_displayed" flag as true through AccountUtil, then
     * launches HomeActivity2; both the close button and the last Next step end here.
     */
    private void finishTutorial(Context targetContext) {
        Toast.makeText(targetContext, getResources().getString(R.string.tutorial_on_settings), Toast.LENGTH_LONG).show();
        AccountUtil.Companion.getInstance().saveBoolean(this, "tutorial_displayed", true);
        this.startActivity(HomeActivity2.buildLaunchIntent(targetContext));
    }

    /**
     * The fade-out listener is attached right after the animation starts, and the swap to the next
     * image happens only in onAnimationEnd, so the two images never appear together.
     */
    private void transitionImage (ImageView from, ImageView to) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeOut.reset();
        from.clearAnimation();
        from.startAnimation(fadeOut);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                from.setVisibility(View.INVISIBLE);
                // A null target means the last image just faded, so tutorialImage0 is hidden too
                // and the tutorial ends.
                if (to == null) {
                    tutorialImage0.setVisibility(View.INVISIBLE);
                    finishTutorial(TutorialActivity.this);
                } else {
                    to.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Each step fades the current image to the next one; step 0 also hides the title texts and
     * step 5 passes null to finish.
     */
    public class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any forward move leaves a previous image to return to, so Back is shown.
            prevButtonLayout.setVisibility(View.VISIBLE);
            if (currentStep == 0) {
                transitionImage(tutorialImage1, tutorialImage2);
                appNameText.setVisibility(View.INVISIBLE);
                welcomeText.setVisibility(View.INVISIBLE);
                // Runs after the visibility changes so the arrows that are visible now start
                // blinking.
                blinkButtons();
            } else if (currentStep == 1) {
                transitionImage(tutorialImage2, tutorialImage20);
            } else if (currentStep == 2) {
                transitionImage(tutorialImage20, tutorialImage30);
            } else if (currentStep == 3) {
                transitionImage(tutorialImage30, tutorialImage40);
            } else if (currentStep == 4) {
                // Moving to the last image swaps the right arrow for the Finish button; the
                // arrow's endless blink is cleared before it is removed.
                transitionImage(tutorialImage40, tutorialImage50);
                finishButton.setVisibility(View.VISIBLE);
                rightButton.clearAnimation();
                rightButton.setVisibility(View.GONE);
                blinkButtons();
            } else if (currentStep == 5) {
                transitionImage(tutorialImage50, null);
            }

            // Incremented after the transition is queued, so a press at step 4 fades 40 to 50 and
            // leaves currentStep at 5.
            currentStep++;
        }
    };

    /**
     * Each step mirrors Next in reverse. Going back from step 1 brings back the first image with
     * the welcome text and hides Back, so the counter never drops below 0.
     */
    public class PrevClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any backward move leaves a following image, so Next is kept visible.
            nextButtonLayout.setVisibility(View.VISIBLE);
            if (currentStep == 1) {
                transitionImage(tutorialImage2, tutorialImage1);
                prevButtonLayout.setVisibility(View.INVISIBLE);
                appNameText.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                blinkButtons();
            } else if (currentStep == 2) {
                transitionImage(tutorialImage20, tutorialImage2);
            } else if (currentStep == 3) {
                transitionImage(tutorialImage30, tutorialImage20);
            } else if (currentStep == 4) {
                transitionImage(tutorialImage40, tutorialImage30);
            } else if (currentStep == 5) {
                transitionImage(tutorialImage50, tutorialImage40);
                // Leaving the last image undoes step 4: Finish is hidden and its blink stopped,
                // and the right arrow returns and blinks again.
                finishButton.setVisibility(View.INVISIBLE);
                finishButton.clearAnimation();
                rightButton.setVisibility(View.VISIBLE);
                blinkButtons();
            }
            currentStep--;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up every view before wiring listeners, because the listeners and blinkButtons read
        // these fields.
        setContentView(R.layout.tutorial);

        tutorialImage0 = findViewById(R.id.ivTutorialImage0);
        tutorialImage1 = findViewById(R.id.ivTutorialImage1);
        tutorialImage2 = findViewById(R.id.ivTutorialImage2);
        tutorialImage20 = findViewById(R.id.ivTutorialImage20);
        tutorialImage30 = findViewById(R.id.ivTutorialImage30);
        tutorialImage40 = findViewById(R.id.ivTutorialImage40);
        tutorialImage50 = findViewById(R.id.ivTutorialImage50);
        leftButton = findViewById(R.id.ivLeftButton);
        rightButton = findViewById(R.id.ivRightButton);
        appNameText = findViewById(R.id.tvAppName);
        welcomeText = findViewById(R.id.tvWelcomeTutorial);
        finishButton = findViewById(R.id.tvFinishButton);
        // Hidden before blinkButtons runs, so Finish does not blink until it is shown on the last
        // step.
        finishButton.setVisibility(View.INVISIBLE);
        closeButton = findViewById(R.id.clCloseTutorialButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close skips the remaining steps and finishes at once.
                finishTutorial(TutorialActivity.this);
            }
        });

        blinkButtons();

        TutorialActivity.NextClickListener nextClickListener = new TutorialActivity.NextClickListener();
        TutorialActivity.PrevClickListener prevClickListener = new TutorialActivity.PrevClickListener();

        prevButtonLayout = findViewById(R.id.clPrevButton);
        nextButtonLayout = findViewById(R.id.clNextButton);
        // Step 0 has no earlier image, so Back starts hidden.
        prevButtonLayout.setVisibility(View.INVISIBLE);

        nextButtonLayout.setOnClickListener(nextClickListener);
        // Finish shares the Next listener; pressing it at step 5 fades out the last image, which
        // ends the tutorial.
        finishButton.setOnClickListener(nextClickListener);
        prevButtonLayout.setOnClickListener(prevClickListener);
    }
}

/*
 * A search bar that holds one inflated search field, inset 8dp at the sides and 6dp above and
 * below, and slides itself up out of view or back down. hide and show switch mState between
 * VISIBLE and INVISIBLE and do nothing when it is already in the target state. Hiding also
 * detaches the text watcher, hides the close button and empties the field. A caller that wants
 * text updates after show must call setTextChangedListener again. Gaining focus in the field
 * reports a search click to TrackerHelper.
 */
package com.talbevio.airlauncher.allapps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.Utilities;

public class AllAppsSearch extends FrameLayout {

    public static final String TAG = "AllAppsSearch";

    public enum State {
        VISIBLE,
        INVISIBLE
    }

    private EditText mText;
    /**
     * The one watcher attached to mText; setTextChangedListener removes it before attaching
     * another, so watchers never stack.
     */
    private TextWatcher mListener;
    private ImageView mCloser;

    /**
     * Starts VISIBLE; hide and show check it, so a repeated call is ignored rather than sliding
     * the bar twice.
     */
    private State mState = State.VISIBLE;

    private AllAppsPagedView mParent;

    public AllAppsSearch(Context context) {
        this(context, null);
    }

    public AllAppsSearch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "AllAppsBottomNavigation");

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no root, so the XML root's layout params are not applied and the margins
        // built below are used instead.
        LinearLayout searchField = (LinearLayout) inflater.inflate(R.layout.all_apps_search_field, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(
                Utilities.pxFromDp(8, dm),
                Utilities.pxFromDp(6, dm),
                Utilities.pxFromDp(8, dm),
                Utilities.pxFromDp(6, dm)
        );
        addView(searchField, layoutParams);

        mText = searchField.findViewById(R.id.all_apps_search_text);
        mText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TrackerHelper.behaviorSearchClick(getContext());
                }
            }
        });
        mCloser = searchField.findViewById(R.id.all_apps_search_close);
        mCloser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also reaches any attached watcher, as a normal edit would.
                mText.setText("");
            }
        });
    }

    public void lostFocus() {
        mText.clearFocus();
    }

    public void setCloserVisible(boolean isVisible) {
        mCloser.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the field through the close button's own click listener.
     */
    public void performCloserClick() {
        mCloser.performClick();
    }

    public void setParent(AllAppsPagedView paged) {
        mParent = paged;
    }

    /**
     * Passing null just detaches the current watcher and attaches none.
     */
    public void setTextChangedListener(TextWatcher listener) {
        if (mListener != null) {
            mText.removeTextChangedListener(mListener);
        }
        if (listener != null) {
            mListener = listener;
            mText.addTextChangedListener(mListener);
        }
    }

    public void hide(boolean withAnimation) {
        if (mState == State.VISIBLE) {
            Log.i(TAG, "hide ");
            // The slide distance is the bar's own height, which is 0 before the first layout, so
            // an early hide does not move it.
            int height = getHeight();
            if (withAnimation) {
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -height);
                translateAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                translateAnimation.setDuration(getResources().getInteger(R.integer.all_apps_search_animation_duration));
                // A view animation moves only what is drawn; fillAfter keeps the bar drawn at
                // -height after the slide, while translationY stays 0.
                translateAnimation.setFillAfter(true);
                startAnimation(translateAnimation);
                mState = State.INVISIBLE;
            } else {
                // A slide kept by fill-after would otherwise still move the bar.
                clearAnimation();
                setTranslationY(-height);
                mState = State.INVISIBLE;
            }
            // The watcher is removed before the text is cleared, so it is not told about the
            // emptied field.
            setTextChangedListener(null);
            setCloserVisible(false);
            mText.setText("");
        }
    }

    public void show(boolean withAnimation) {
        if (mState == State.INVISIBLE) {
            Log.i(TAG, "show ");
            int height = getHeight();
            if (withAnimation) {
                // Reverse of hide(): slides from one height above back to its resting position,
                // also after a hide without animation.
                setTranslationY(0);
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -height,
                        Animation.ABSOLUTE, 0);
                translateAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                translateAnimation.setDuration(getResources().getInteger(R.integer.all_apps_search_animation_duration));
                translateAnimation.setFillAfter(true);
                startAnimation(translateAnimation);
                mState = State.VISIBLE;
            } else {
                // Drops any fill-after offset left by an animated hide; resetting the translation
                // then undoes an unanimated one.
                clearAnimation();
                setTranslationY(0);
                mState = State.VISIBLE;
            }

        }
    }

    /**
     * Returns the live field, so callers can change its text or focus directly.
     */
    public EditText getTextView() {
        return mText;
    }
}

/*
 * Draws a category bar for the all-apps screen: a row of equal-width icon-and-label cells, one per
 * category, whose selected look and background color track a view pager. init builds the cells and
 * a parallel list of colors from resources named after each category id, then shows item 0
 * selected. scroll seeks a set of 1000 ms value animators to the reported page-scroll progress
 * instead of playing them. A click plays the same kind of animators over 250 ms, moves the pager
 * and blocks scroll until they end. setParent must precede an init with two or more items. hide
 * and show slide the bar off and on after enough accumulated scroll.
 */
package com.talbevio.airlauncher.allapps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.categories.AppCategory;
import com.talbevio.airlauncher.system.utils.ResourcesUtilities;

import java.util.ArrayList;

public class AllAppsBottomNavigation extends FrameLayout {

    public static final String TAG = "AllAppsBottomNavigation";

    /**
     * Moved to the clicked category's page on a click; while it is null a click only animates the
     * bar.
     */
    private AllAppsViewPager mViewPager;
    /**
     * Supplies the search view whose background follows the bar color, and is told to ignore page
     * events while a click transition runs.
     */
    private AllAppsPagedView mParent;
    /**
     * Row of per-category cells. Child i is the cell for mItems index i, and inside each cell the
     * icon is child 0 and the label child 1; every animator lookup depends on that layout.
     */
    private LinearLayout mBarLayout;
    private ArrayList<AppCategory> mItems;

    /**
     * Index of the cell drawn as selected. scroll compares the reported category with this one and
     * builds transitions toward index + 1 or index - 1 from it; only init and setCurrentItem
     * change it.
     */
    private int mCurrentItem;
    /**
     * Accumulated distance, in the same units as the dy passed to hide and show, needed before a
     * slide starts.
     */
    private final float ANIMATION_OFFSET = 100;
    /**
     * True while a click transition runs. It blocks further clicks and makes scroll ignore
     * page-scroll events until the click's end listener clears it.
     */
    private boolean clickBlocked = false;
    private boolean isLockedAnimation = false;
    /**
     * Running total of dy shared by hide, which counts up, and show, which counts down. Each
     * resets it when it holds the other sign and again after triggering a slide.
     */
    private float mCurrentOffset = 0;
    private State mState = State.VISIBLE;
    /**
     * Background color per category, in the same order as mItems and the bar's children.
     */
    private ArrayList<Integer> mColors;
    /**
     * Animators of the transition in progress, shared by scroll, the click handler and
     * smoothFinishAnimation. The "current" ones act on the cell at mCurrentItem and the "next"
     * ones on its neighbour or the clicked cell. They are null until a transition is built.
     */
    ValueAnimator mColorAnimator;

    ValueAnimator mCurrentIconAlphaAnimator;
    ValueAnimator mNextIconAlphaAnimator;

    /**
     * These move an icon's bottom margin between 0 and the elevation dimension, which raises the
     * selected icon above the others.
     */
    ValueAnimator mCurrentIconPosAnimator;
    ValueAnimator mNextIconPosAnimator;

    ValueAnimator mCurrentTextAlphaAnimator;
    ValueAnimator mNextTextAlphaAnimator;

    /**
     * Set to the category passed to scroll when a new transition is built.
     */
    private AppCategory mAnimationCategory;

    /**
     * IDLE means the next scroll call builds a fresh transition; MOVE_RIGHT and MOVE_LEFT record
     * which kind was built last.
     */
    private AnimationState mAnimationState = AnimationState.IDLE;

    public enum AnimationState {
        IDLE,
        MOVE_RIGHT,
        MOVE_LEFT;
    }
    /**
     * Visibility as tracked by hide and show; each of them acts only from the opposite state.
     */
    public enum State {
        VISIBLE,
        INVISIBLE;
    }

    public AllAppsBottomNavigation(Context context) {
        this(context, null);
    }

    public AllAppsBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here. It creates the bar row at full width and at the
     * category bar height and adds it as the only child; the cells are added later by init.
     */
    public AllAppsBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Log.d(TAG, "AllAppsBottomNavigation");
        mBarLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.all_apps_category_bar_height)
        );
        mBarLayout.setLayoutParams(layoutParams);
        addView(mBarLayout);
    }

    /**
     * Rebuilds all cells from items, replacing any earlier ones, and draws item 0 as selected. At
     * least one item is required because mItems.get(0) is read at the end. With two or more items
     * mParent must already be set, since seeking the color animator calls mParent.getSearch().
     */
    public void init(ArrayList<AppCategory> items) {
        Log.i(TAG, "init");
        mItems = items;
        mColors = new ArrayList<>();
        mBarLayout.removeAllViews();

        int index = 0;
        // Cells, colors and click indices are created in list order, so index i in mItems, mColors
        // and mBarLayout refers to the same category.
        for (AppCategory category : items) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT
            );
            // Zero width with weight 1 splits the row equally between all categories.
            paramsText.weight = 1.0f;
            paramsText.bottomMargin = getResources().getDimensionPixelSize(R.dimen.all_apps_text_margin_bottom);

            ImageView icon = new ImageView(getContext());
            // The icon, and the color added below, are looked up by a name built from the
            // lowercased category id, so each category needs resources under matching names.
            Drawable d  = ResourcesUtilities.getDrawableRes(getContext(), "allapps_category_" + category.getId().toLowerCase());
            icon.setImageDrawable(d);
            // 0.5 is the unselected icon alpha; the selected icon is at 1.0.
            icon.setAlpha(0.5f);

            TextView text = new TextView(getContext());
            text.setText(category.getResId());
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setTextSize(10);
            // Every label starts in the unselected color, the same value the transitions use at
            // the unselected end.
            text.setTextColor(0xFEFEFE);
            text.setGravity(Gravity.CENTER);

            layout.addView(icon);
            layout.addView(text);

            // Final copy of the loop index so the click listener keeps this cell's position.
            final int finalIndex = index;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks while another click transition runs and clicks on the cell
                    // that is already selected.
                    if (!clickBlocked && mCurrentItem != finalIndex) {
                        Log.i(TAG, "onClick " + finalIndex);
                        clickBlocked = true;
                        // Builds the same set of animators as a scroll transition, but directly
                        // from mCurrentItem to the clicked index, which may be any distance away,
                        // and over 250 ms instead of 1000.
                        mColorAnimator = ValueAnimator.ofObject(
                                new ArgbEvaluator(),
                                mColors.get(mCurrentItem),
                                mColors.get(finalIndex)
                        );
                        mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (int) animation.getAnimatedValue();
                                setBackgroundColor(value);
                                // Keeps the search view background in step with the bar.
                                mParent.getSearch().setBackgroundColor(value);
                            }
                        });
                        mColorAnimator.setDuration(250);

                        TextView currentView = (TextView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(1);
                        mCurrentTextAlphaAnimator = ValueAnimator.ofObject(
                                new ArgbEvaluator(),
                                getResources().getColor(R.color.all_apps_category_text),
                                0xFEFEFE
                        );
                        mCurrentTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                currentView.setTextColor((int) animation.getAnimatedValue());
                            }
                        });
                        mCurrentTextAlphaAnimator.setDuration(250);

                        TextView nextView = (TextView) ((LinearLayout) mBarLayout.getChildAt(finalIndex)).getChildAt(1);
                        mNextTextAlphaAnimator = ValueAnimator.ofObject(
                                new ArgbEvaluator(),
                                0xFEFEFE,
                                getResources().getColor(R.color.all_apps_category_text)
                        );
                        mNextTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                nextView.setTextColor((int) animation.getAnimatedValue());
                            }
                        });
                        mNextTextAlphaAnimator.setDuration(250);

                        ImageView currentIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(0);
                        mCurrentIconAlphaAnimator = ValueAnimator.ofObject(
                                new FloatEvaluator(),
                                1.0f,
                                0.5f
                        );

                        mCurrentIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                currentIcon.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                        mCurrentIconAlphaAnimator.setDuration(250);

                        ImageView nextIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(finalIndex)).getChildAt(0);
                        mNextIconAlphaAnimator = ValueAnimator.ofObject(
                                new FloatEvaluator(),
                                0.5f,
                                1.0f
                        );

                        mNextIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                nextIcon.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                        mNextIconAlphaAnimator.setDuration(250);

                        // The selected icon sits this many pixels higher through its bottom
                        // margin. The old icon drops to 0 while the clicked one rises to it.
                        int offset = getResources().getDimensionPixelSize(R.dimen.all_apps_category_icon_elevation);
                        mCurrentIconPosAnimator = ValueAnimator.ofInt(
                                offset, 0
                        );

                        mCurrentIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentIcon.getLayoutParams();
                                params.bottomMargin = (int) animation.getAnimatedValue();
                                currentIcon.setLayoutParams(params);
                            }
                        });
                        mCurrentIconPosAnimator.setDuration(250);

                        mNextIconPosAnimator = ValueAnimator.ofInt(
                                0, offset
                        );
                        mNextIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nextIcon.getLayoutParams();
                                params.bottomMargin = (int) animation.getAnimatedValue();
                                nextIcon.setLayoutParams(params);
                            }
                        });
                        mNextIconPosAnimator.setDuration(250);

                        // Carries no visible value. Its 251 ms duration, 1 ms longer than the
                        // others, makes its end callback run after the visual animators have
                        // reached their end values.
                        ValueAnimator endAnimator = ValueAnimator.ofInt(
                                0, 250
                        );
                        endAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The selection is committed only here; until then mCurrentItem
                                // still names the old cell. Returning to IDLE makes the next page
                                // scroll build a new transition from the new index.
                                setCurrentItem(finalIndex);
                                finishAnimation();
                                mParent.setIgnorePageListener(false);
                                clickBlocked = false;
                            }
                        });
                        endAnimator.setDuration(251);

                        // All animators start together so every part of the cell change moves in
                        // step.
                        mColorAnimator.start();
                        mCurrentTextAlphaAnimator.start();
                        mNextTextAlphaAnimator.start();
                        mCurrentIconAlphaAnimator.start();
                        mNextIconAlphaAnimator.start();
                        mCurrentIconPosAnimator.start();
                        mNextIconPosAnimator.start();
                        endAnimator.start();

                        // Set before the pager is moved below, so the parent ignores the page
                        // change this click makes; the end listener turns it back on.
                        if (mParent != null) {
                            mParent.setIgnorePageListener(true);
                        }

                        // Page-scroll events raised by this change reach scroll but are dropped
                        // there while clickBlocked is set.
                        if (mViewPager != null) {
                            mViewPager.setCurrentItem(finalIndex);
                        }
                    }
                }

            });
            mBarLayout.addView(layout, paramsText);
            mColors.add(ResourcesUtilities.getColorRes(getContext(), "all_apps_category_" + category.getId().toLowerCase()));
            index++;
        }


        // Clears transition state left from an earlier list, so no animator still targets removed
        // cells.
        mCurrentOffset = 0;
        mColorAnimator = null;
        mCurrentTextAlphaAnimator = null;
        mNextTextAlphaAnimator = null;
        mCurrentIconAlphaAnimator = null;
        mNextIconAlphaAnimator = null;
        mCurrentIconPosAnimator = null;
        mNextIconPosAnimator = null;

        mAnimationState = AnimationState.IDLE;
        mCurrentItem = 0;

        // With item 0 as the category and an offset of 0, this seeks a fresh transition to its
        // start without animating, which draws item 0 as selected. The state is then reset so the
        // next page scroll builds a new transition.
        scroll(mItems.get(0), 0);
        finishAnimation();
    }

    public void setViewPager(AllAppsViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setParent(AllAppsPagedView parent) {
        mParent = parent;
    }

    public void setCurrentItem(int currentItem) {
        mCurrentItem = currentItem;
    }

    /**
     * Maps page-scroll progress onto the bar. category is the page the scroll is reported for, and
     * offset is its fraction from 0 to 1 toward the following page. A category equal to the
     * current item means movement toward mCurrentItem + 1, and any other category is treated as
     * mCurrentItem - 1, the page to the left. Does nothing while a click transition runs, and
     * never changes mCurrentItem.
     */
    public void scroll(AppCategory category, float offset) {
        if (!clickBlocked) {
            // A new transition is built only from IDLE; after building, control falls through to
            // the seek at the end.
            if (mAnimationState == AnimationState.IDLE) {
                mAnimationCategory = category;
                if (mItems.get(mCurrentItem).getId().equals(category.getId())) {
                    //вправо
                    if (mCurrentItem + 1 >= mItems.size()) {
                        // No right neighbour: nothing is built, the state stays IDLE and no seek
                        // happens. With a single item this also means init leaves item 0 in the
                        // unselected look.
                        return;
                    }
                    // At play time 0 the current cell looks selected and at 1000 ms the next one
                    // does, so offset 0 keeps the current item and offset 1 reaches mCurrentItem +
                    // 1.
                    mAnimationState = AnimationState.MOVE_RIGHT;
                    mColorAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            mColors.get(mCurrentItem),
                            mColors.get(mCurrentItem + 1)
                    );
                    mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            setBackgroundColor(value);
                            mParent.getSearch().setBackgroundColor(value);
                        }
                    });
                    // The 1000 ms duration matches the offset * 1000 scale used for seeking, so
                    // the whole transition spans one page. Changing it also needs the scale here
                    // and in smoothFinishAnimation changed.
                    mColorAnimator.setDuration(1000);

                    TextView currentView = (TextView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(1);
                    mCurrentTextAlphaAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            getResources().getColor(R.color.all_apps_category_text),
                            0xFEFEFE
                    );
                    mCurrentTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentView.setTextColor((int) animation.getAnimatedValue());
                        }
                    });
                    mCurrentTextAlphaAnimator.setDuration(1000);

                    // mCurrentItem + 1 is in range because of the bounds check above.
                    TextView nextView = (TextView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem+1)).getChildAt(1);
                    mNextTextAlphaAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            0xFEFEFE,
                            getResources().getColor(R.color.all_apps_category_text)
                    );
                    mNextTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            nextView.setTextColor((int) animation.getAnimatedValue());
                        }
                    });
                    mNextTextAlphaAnimator.setDuration(1000);

                    ImageView currentIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(0);
                    mCurrentIconAlphaAnimator = ValueAnimator.ofObject(
                            new FloatEvaluator(),
                            1.0f,
                            0.5f
                    );

                    mCurrentIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentIcon.setAlpha((float) animation.getAnimatedValue());
                        }
                    });
                    mCurrentIconAlphaAnimator.setDuration(1000);

                    ImageView nextIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem+1)).getChildAt(0);
                    mNextIconAlphaAnimator = ValueAnimator.ofObject(
                            new FloatEvaluator(),
                            0.5f,
                            1.0f
                    );

                    mNextIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            nextIcon.setAlpha((float) animation.getAnimatedValue());
                        }
                    });
                    mNextIconAlphaAnimator.setDuration(1000);

                    int offsetPos = getResources().getDimensionPixelSize(R.dimen.all_apps_category_icon_elevation);
                    mCurrentIconPosAnimator = ValueAnimator.ofInt(
                            offsetPos, 0
                    );

                    mCurrentIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentIcon.getLayoutParams();
                            params.bottomMargin = (int) animation.getAnimatedValue();
                            currentIcon.setLayoutParams(params);
                        }
                    });
                    mCurrentIconPosAnimator.setDuration(1000);

                    mNextIconPosAnimator = ValueAnimator.ofInt(
                            0, offsetPos
                    );
                    mNextIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nextIcon.getLayoutParams();
                            params.bottomMargin = (int) animation.getAnimatedValue();
                            nextIcon.setLayoutParams(params);
                        }
                    });
                    mNextIconPosAnimator.setDuration(1000);
                } else {
                    //влево
                    if (mCurrentItem - 1 < 0) {
                        // No left neighbour, so nothing is built and the state stays IDLE.
                        return;
                    }
                    // Built from the left item's look to the current item's look, so offset 0
                    // shows mCurrentItem - 1 selected and offset 1 the current item. A scroll
                    // reported for the left page then moves the selection smoothly as its offset
                    // grows.
                    mAnimationState = AnimationState.MOVE_LEFT;
                    mColorAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            mColors.get(mCurrentItem - 1),
                            mColors.get(mCurrentItem)
                    );
                    mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            setBackgroundColor(value);
                            mParent.getSearch().setBackgroundColor(value);
                        }
                    });
                    mColorAnimator.setDuration(1000);

                    TextView currentView = (TextView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(1);
                    // Reversed from the right-hand case: the current label moves toward the
                    // selected color as play time grows.
                    mCurrentTextAlphaAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            0xFEFEFE,
                            getResources().getColor(R.color.all_apps_category_text)
                    );
                    mCurrentTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentView.setTextColor((int) animation.getAnimatedValue());
                        }
                    });
                    mCurrentTextAlphaAnimator.setDuration(1000);

                    TextView nextView = (TextView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem-1)).getChildAt(1);
                    mNextTextAlphaAnimator = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            getResources().getColor(R.color.all_apps_category_text),
                            0xFEFEFE
                    );
                    mNextTextAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            nextView.setTextColor((int) animation.getAnimatedValue());
                        }
                    });
                    mNextTextAlphaAnimator.setDuration(1000);

                    ImageView currentIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem)).getChildAt(0);
                    mCurrentIconAlphaAnimator = ValueAnimator.ofObject(
                            new FloatEvaluator(),
                            0.5f,
                            1.0f
                    );

                    mCurrentIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentIcon.setAlpha((float) animation.getAnimatedValue());
                        }
                    });
                    mCurrentIconAlphaAnimator.setDuration(1000);

                    ImageView nextIcon = (ImageView) ((LinearLayout) mBarLayout.getChildAt(mCurrentItem-1)).getChildAt(0);
                    mNextIconAlphaAnimator = ValueAnimator.ofObject(
                            new FloatEvaluator(),
                            1.0f,
                            0.5f
                    );

                    mNextIconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            nextIcon.setAlpha((float) animation.getAnimatedValue());
                        }
                    });
                    mNextIconAlphaAnimator.setDuration(1000);

                    int offsetPos = getResources().getDimensionPixelSize(R.dimen.all_apps_category_icon_elevation);
                    // Also reversed: the current icon rises as play time grows while the left icon
                    // drops.
                    mCurrentIconPosAnimator = ValueAnimator.ofInt(
                            0, offsetPos
                    );

                    mCurrentIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentIcon.getLayoutParams();
                            params.bottomMargin = (int) animation.getAnimatedValue();
                            currentIcon.setLayoutParams(params);
                        }
                    });
                    mCurrentIconPosAnimator.setDuration(1000);

                    mNextIconPosAnimator = ValueAnimator.ofInt(
                            offsetPos, 0
                    );
                    mNextIconPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nextIcon.getLayoutParams();
                            params.bottomMargin = (int) animation.getAnimatedValue();
                            nextIcon.setLayoutParams(params);
                        }
                    });
                    mNextIconPosAnimator.setDuration(1000);
                }

            } else {
                // A transition already exists. Each path snaps it to one end, returns to IDLE and
                // calls scroll again, which builds a transition for the newly reported category
                // and seeks it; so every call after the first rebuilds the animators. The
                // recursion goes only one level deep because the inner call starts from IDLE.
                if (mAnimationState == AnimationState.MOVE_RIGHT) {
                    if (mItems.get(mCurrentItem).getId().equals(category.getId())) {
                        // When the direction stays the same, the rebuilt transition reseeks the
                        // same two cells. When it changes, the snap end is the one that leaves the
                        // old neighbour unselected and the current cell selected, since the new
                        // transition no longer touches that neighbour: 0 for a right transition, 1
                        // for a left one.
                        smoothFinishAnimation(1);
                        scroll(category, offset);
                        return;
                    } else if (!mItems.get(mCurrentItem).getId().equals(category.getId())) {
                        smoothFinishAnimation(0);
                        scroll(category, offset);
                        return;
                    }
                } else {
                    if (!mItems.get(mCurrentItem).getId().equals(category.getId())) {
                        smoothFinishAnimation(0);
                        scroll(category, offset);
                        return;
                    } else if (mItems.get(mCurrentItem).getId().equals(category.getId())) {
                        smoothFinishAnimation(1);
                        scroll(category, offset);
                        return;
                    }
                }
            }

            // Двигаем анимацию
            long playTime = (long) (offset * 1000);
            if (mColorAnimator != null) {
                mColorAnimator.setCurrentPlayTime(playTime);
            }
            if (mCurrentTextAlphaAnimator != null) {
                mCurrentTextAlphaAnimator.setCurrentPlayTime(playTime);
            }
            if (mNextTextAlphaAnimator != null) {
                mNextTextAlphaAnimator.setCurrentPlayTime(playTime);
            }
            if (mCurrentIconAlphaAnimator != null) {
                mCurrentIconAlphaAnimator.setCurrentPlayTime(playTime);
            }
            if (mNextIconAlphaAnimator != null) {
                mNextIconAlphaAnimator.setCurrentPlayTime(playTime);
            }
            if (mCurrentIconPosAnimator != null) {
                mCurrentIconPosAnimator.setCurrentPlayTime(playTime);
            }
            if (mNextIconPosAnimator != null) {
                mNextIconPosAnimator.setCurrentPlayTime(playTime);
            }
        }
    }

    /**
     * Jumps each existing animator to its start (position 0) or end (position 1) without
     * animating; the update listeners apply those values to the views. Then it sets IDLE. Callers
     * pass only 0 or 1.
     */
    private void smoothFinishAnimation(int position) {
        long playTime = position * 1000;
        if (mColorAnimator != null) {
            mColorAnimator.setCurrentPlayTime(playTime);
        }
        if (mCurrentTextAlphaAnimator != null) {
            mCurrentTextAlphaAnimator.setCurrentPlayTime(playTime);
        }
        if (mNextTextAlphaAnimator != null) {
            mNextTextAlphaAnimator.setCurrentPlayTime(playTime);
        }
        if (mCurrentIconAlphaAnimator != null) {
            mCurrentIconAlphaAnimator.setCurrentPlayTime(playTime);
        }
        if (mNextIconAlphaAnimator != null) {
            mNextIconAlphaAnimator.setCurrentPlayTime(playTime);
        }
        if (mCurrentIconPosAnimator != null) {
            mCurrentIconPosAnimator.setCurrentPlayTime(playTime);
        }
        if (mNextIconPosAnimator != null) {
            mNextIconPosAnimator.setCurrentPlayTime(playTime);
        }

        finishAnimation();
    }

    /**
     * Resets only the state to IDLE. The views keep the values they were last given, and the
     * animator fields keep their objects until a new transition replaces them.
     */
    public void finishAnimation() {
        mAnimationState = AnimationState.IDLE;
    }

    /**
     * Slides the bar down by its own height once enough positive dy has accumulated, or moves it
     * at once when isAnimated is false. It acts only from VISIBLE while not locked. Example: a dy
     * of 30 per call gives totals of 30, 60, 90 and 120, so the slide starts on the fourth call.
     */
    public void hide(boolean isAnimated, float dy) {
        if (mState == State.VISIBLE && !isLockedAnimation) {
            Log.i(TAG, "hide " +dy);
            int height = getHeight();
            if (isAnimated) {
                // Drops any upward total left over from show, so only downward movement counts
                // toward hiding.
                if (mCurrentOffset < 0) {
                    mCurrentOffset = 0;
                }
                mCurrentOffset += dy;
                if (mCurrentOffset >= ANIMATION_OFFSET) {
                    // A view animation from 0 to height; fill-after keeps the bar drawn at the end
                    // position once it finishes.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);
                    animation.setInterpolator(new DecelerateInterpolator(1.5f));
                    animation.setDuration(getResources().getInteger(R.integer.all_apps_category_bar_animation_duration));
                    animation.setFillAfter(true);
                    startAnimation(animation);
                    mCurrentOffset = 0;
                    // The state flips as soon as the slide starts, so further hide calls are
                    // ignored while it runs.
                    mState = State.INVISIBLE;
                }

            } else {
                // A slide kept by fill-after would otherwise still move the bar.
                clearAnimation();
                // Moves the bar down by its full height at once; show undoes this with a
                // translation of 0.
                setTranslationY(height);
                mState = State.INVISIBLE;
            }
        }
    }

    /**
     * Mirror of hide: slides the bar back up once the dy total reaches -100 or below, or at once
     * when isAnimated is false. Example: dy values of -60 and then -50 give totals of -60 and
     * -110, so the slide starts on the second call.
     */
    public void show(boolean isAnimated, float dy) {
        if (mState == State.INVISIBLE && !isLockedAnimation) {
            Log.i(TAG, "show " +dy);
            int height = getHeight();
            if (isAnimated) {
                // Drops any downward total left over from hide, so only upward movement counts
                // toward showing.
                if (mCurrentOffset > 0) {
                    mCurrentOffset = 0;
                }
                mCurrentOffset += dy;
                if (mCurrentOffset <= -ANIMATION_OFFSET) {
                    // The slide starts from the resting position, also after a hide without
                    // animation.
                    setTranslationY(0);
                    // Slides from one bar height below back to the resting position, and
                    // fill-after keeps it there.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, height, 0);
                    animation.setInterpolator(new DecelerateInterpolator(1.5f));
                    animation.setDuration(getResources().getInteger(R.integer.all_apps_category_bar_animation_duration));
                    animation.setFillAfter(true);
                    startAnimation(animation);
                    mCurrentOffset = 0;
                    mState = State.VISIBLE;
                }
            } else {
                // Removes a slide-out kept by fill-after, so the translation below alone sets the
                // position.
                clearAnimation();
                setTranslationY(0);
                mState = State.VISIBLE;
            }
        }
    }

    /**
     * While locked, hide and show return at once and leave mCurrentOffset unchanged.
     */
    public void setIsLockedAnimation(boolean isLockedAnimation) {
        this.isLockedAnimation = isLockedAnimation;
    }

    /**
     * True when the configured screen size bucket is large or extra-large.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

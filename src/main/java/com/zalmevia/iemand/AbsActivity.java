/*
 * Base screen that wraps each subclass layout in a shared frame with a toolbar, a header progress
 * bar, a message counter and a slide-in side menu. onCreate inflates the shared frame first, so
 * subclasses must call super.onCreate before setContentView(int), which inflates their layout into
 * the inner content container. Subclasses shape the frame by overriding hooks such as showToolbar,
 * title, getLeftButtonIcon, getRightButtonIcon and getSelectedMenuId, which onCreate reads once.
 * Menu taps go through one listener that opens another screen unless this activity is already of
 * that type, and Back closes an open menu before leaving the screen.
 */
package com.zalmevia.iemand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevia.iemand.model.User;

public abstract class AbsActivity extends AuthenticatorActivity {
    private ImageView btnLeft;
    private ImageView btnRight;
    private FrameLayout contentContainer;
    private TextView tvMessageCounter;
    private ImageView ivLogo;
    private View rlMenu;
    /**
     * Menu entries in a fixed order; index 5 is the new-booking entry, which onCreate hides for
     * type 0 users. Logout is not in this array, so it never gets a selected state.
     */
    private View[] mMenuOptions;
    private ProgressBar pbHeaderProgress;
    private TextView tvTitle;
    private View absRoot;
    /**
     * Shared by every menu entry and by logout. Each navigation case skips starting the screen
     * when this activity is already an instance of the target class, so tapping the current
     * section does nothing; new booking and logout always act.
     */
    private View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvMenuDashboard:
                    if (!(AbsActivity.this instanceof DashboardActivity)) {
                        DashboardActivity.start(AbsActivity.this);
                    }
                    break;
                case R.id.tvMenuCalendar:
                    if (!(AbsActivity.this instanceof CalendarActivity)) {
                        startActivity(new Intent(AbsActivity.this, CalendarActivity.class));
                    }
                    break;
                case R.id.tvMenuInbox:
                    if (!(AbsActivity.this instanceof InboxActivity)) {
                        startActivity(new Intent(AbsActivity.this, InboxActivity.class));
                    }
                    break;
                case R.id.tvMenuProfile:
                    if (!(AbsActivity.this instanceof EditProfileActivity)) {
                        startActivity(new Intent(AbsActivity.this, EditProfileActivity.class));
                    }
                    break;
                case R.id.tvMenuSettings:
                    if (!(AbsActivity.this instanceof SettingsActivity)) {
                        startActivity(new Intent(AbsActivity.this, SettingsActivity.class));
                    }
                    break;
                case R.id.tvMenuNewBooking:
                    WizardFrequencyActivity.startFromDashboard(AbsActivity.this);
                    break;
                case R.id.tvMenuLogout:
                    User.logout(AbsActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass variant is needed here because this class's own setContentView(int)
        // inflates into contentContainer, which is still null at this point and would throw.
        super.setContentView(R.layout.activity_abs);
        contentContainer = (FrameLayout) findViewById(R.id.content);
        absRoot = findViewById(R.id.abs_root);
        rlMenu = findViewById(R.id.rlMenu);
        tvMessageCounter = findViewByIdC(R.id.tvMessageCounter);
        ivLogo = findViewByIdC(R.id.ivLogo);
        mMenuOptions = new View[]{findViewById(R.id.tvMenuDashboard), findViewById(R.id.tvMenuCalendar),
                findViewById(R.id.tvMenuInbox), findViewById(R.id.tvMenuProfile), findViewById(R.id.tvMenuSettings),
                findViewById(R.id.tvMenuNewBooking)
        };

        for (View v : mMenuOptions) {
            // Selects only the entry whose id equals getSelectedMenuId; with the default of -1 no
            // entry is selected.
            v.setSelected(v.getId() == getSelectedMenuId());
            v.setOnClickListener(onMenuClickListener);
        }

        findViewById(R.id.tvMenuLogout).setOnClickListener(onMenuClickListener);

        // Returning true consumes every touch on the menu panel, so touches do not fall through to
        // the content beneath it.
        rlMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // With the toolbar hidden, btnLeft, btnRight and tvTitle stay null. setTitle then falls
        // back to the platform title, and setTitle2 requires showToolbar to return true.
        if (!showToolbar()) {
            findViewById(R.id.appBar).setVisibility(View.GONE);
        } else {

            Toolbar toolbar = findViewByIdC(R.id.toolbar);
            setSupportActionBar(toolbar);

            btnLeft = findViewByIdC(R.id.btnLeft);
            btnRight = findViewByIdC(R.id.btnRight);

            tvTitle = findViewByIdC(R.id.tvTitle);

            // A non-null title() override takes precedence over the activity's own title.
            CharSequence customTitle = title();
            CharSequence title = getTitle();
            if (customTitle == null) {
                tvTitle.setText(title);
            } else {
                tvTitle.setText(customTitle);
            }

            // An icon id of 0 or less hides the button with INVISIBLE, so it keeps its layout
            // space. By default the left button shows a back arrow and the right button is hidden,
            // because getRightButtonIcon returns 0.
            if (getLeftButtonIcon() > 0) {
                btnLeft.setImageResource(getLeftButtonIcon());
            } else {
                btnLeft.setVisibility(View.INVISIBLE);
            }

            if (getRightButtonIcon() > 0) {
                btnRight.setImageResource(getRightButtonIcon());
            } else {
                btnRight.setVisibility(View.INVISIBLE);
            }
        }

        pbHeaderProgress = findViewByIdC(R.id.pbHeaderProgress);

        // Type 0 users do not see the new-booking entry.
        if (User.get() != null && User.get().getType() == 0) {
            // Guards against the entry being absent from the layout.
            if (mMenuOptions[5] != null) {
                mMenuOptions[5].setVisibility(View.GONE);
            }
        }
    }

    /**
     * The View variants are final and pass straight to the platform, replacing the whole frame;
     * only the layout-id variant places content inside contentContainer.
     */
    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        // contentContainer is set only in onCreate, so a call before super.onCreate is rejected
        // here.
        if (contentContainer == null) {
            throw new IllegalStateException("You must call super.onCreate before setContentView");
        }

        // Clearing first means a second call replaces the previous layout instead of stacking on
        // top of it.
        contentContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutResID, contentContainer, true);
    }

    /**
     * The cast is unchecked; a wrong target type fails with ClassCastException at the caller's
     * assignment, not inside this method.
     */
    public <T> T findViewByIdC(int id) {
        return (T) findViewById(id);
    }

    /**
     * The default left-button action acts like Back, so an open menu is closed first.
     */
    public void onLeftButtonPressed(View view) {
        onBackPressed();
    }

    public void onRightButtonPressed(View view) {

    }

    /**
     * Switches the header to a plain text title, hiding the logo and removing both buttons from
     * the layout.
     */
    public void setTitle2(String title) {
        ivLogo.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // tvTitle is null before onCreate sets up the toolbar, and also when the toolbar is
        // hidden; in both cases the platform title is set.
        if (tvTitle != null) {
            tvTitle.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    protected void showMenu() {
        // Slides the panel in from one panel width off the left edge to its resting position.
        ObjectAnimator.ofFloat(rlMenu, "translationX", -rlMenu.getWidth(), 0).start();
        rlMenu.setVisibility(View.VISIBLE);
    }

    protected void hideMenu() {
        // The panel becomes GONE only when the slide-out ends. Until then onBackPressed still
        // treats it as open.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rlMenu, "translationX", 0, -rlMenu.getWidth());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rlMenu.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    protected int getLeftButtonIcon() {
        return R.drawable.ic_navigation_back;
    }

    protected int getRightButtonIcon() {
        return 0;
    }

    protected boolean showToolbar() {
        return true;
    }

    protected int getSelectedMenuId() {
        return -1;
    }

    /**
     * A count of zero or less hides the badge, but the number is still written into it.
     */
    public void setMessageCounter(int count) {
        tvMessageCounter.setText(String.valueOf(count));
        tvMessageCounter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Back closes an open menu first. Only when the menu is closed does the activity handle Back
     * as usual.
     */
    public void onBackPressed() {
        if (rlMenu.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    public CharSequence title() {
        return null;
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void hideMenu(View view) {
        hideMenu();
    }

    public ProgressBar getHeaderProgressBar() {
        return pbHeaderProgress;
    }
}

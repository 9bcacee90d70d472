/*
 * Shows the user's reviews in a ViewPager, with two tab labels kept in step with the current page.
 * selectTab marks the matching label and moves the pager, and page swipes feed back into selectTab
 * through the page-change listener. The adapter supplies a single page and the tab bar is hidden
 * in onCreate, so only the first page is shown.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalmevia.iemand.fragment.ReviewsFragment;

public class ReviewsActivity extends AbsActivity {

	private TextView tvMyReviews, tvSentReviews;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews);
		
		tvMyReviews = findViewByIdC(R.id.tvMyReviews);
		tvSentReviews = findViewByIdC(R.id.tvSentReviews);
		
		viewPager = findViewByIdC(R.id.viewPager);
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Position 0 maps to the my-reviews tab and every other position to the
				// sent-reviews tab.
				selectTab(position == 0 ? R.id.tvMyReviews : R.id.tvSentReviews);
			}
		});
		
		selectTab(R.id.tvMyReviews);
		
		findViewById(R.id.llTabs).setVisibility(View.GONE);
	}
	
	private void selectTab(int id) {
		tvMyReviews.setSelected(id == R.id.tvMyReviews);
		tvSentReviews.setSelected(id == R.id.tvSentReviews);
		
		// Any id other than my-reviews moves the pager to index 1.
		viewPager.setCurrentItem(id == R.id.tvMyReviews ? 0 : 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvMyReviews:
			selectTab(R.id.tvMyReviews);
			break;
			
		case R.id.tvSentReviews:
			selectTab(R.id.tvSentReviews);
			break;
		}
	}
	
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, ReviewsActivity.class);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Every position yields a fresh ReviewsFragment with no arguments; getCount of 1 means only
	 * position 0 is ever requested.
	 */
	private static class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ReviewsFragment.newInstance();
		}

		@Override
		public int getCount() {
			return 1;
		}

	}
	
}

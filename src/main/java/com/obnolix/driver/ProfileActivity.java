/*
 * Shows the driver's profile as three swipeable tabs (user profile, bank details, car
 * specification) through a FragmentPagerAdapter, with each tab label replaced by an inflated
 * TextView in a bundled font. onCreate applies the app language before inflating the layout. It
 * then builds the pager and binds the tab strip to it. Last, if the launching intent carries a
 * JSON "msg" extra, it shows a dialog and switches to the tab that JSON names. The car
 * specification fragment is held in a field so that activity results and permission results can be
 * forwarded to it.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.fragment.BankSpecificationFragment;
import com.obnolix.driver.fragment.OutoSpecificationFragment;
import com.obnolix.driver.fragment.UserProfileFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {
	
    private TabLayout tabLayout;
	private ViewPager viewPager;
	
	/**
	 * Assigned in setupViewPager, so it is null only before onCreate has run; the two null checks
	 * below rely on that.
	 */
	Fragment outoSpecificationFragment ;
	
	@Override
	protected void onCreate( Bundle b )
	{
		super.onCreate( b );
		ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
		// Runs before setContentView, so the layout is inflated after the language change has been
		// applied.
		obnolixApplication.changeLanguage(ProfileActivity.this);
		setContentView( R.layout.profile );

		overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter must be set before setupWithViewPager, because the TabLayout builds one tab
		// per adapter page, titled from getPageTitle.
		setupViewPager(viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// By this point there is one tab per page (three here), so getTabAt(i) returns a tab for
		// each index in the loop.
		for(int i=0; i < tabLayout.getTabCount(); i++)
		{
			TextView tv=(TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

            // The font file is read from assets again on every pass, once per tab.
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
            tv.setTypeface(myTypeface);

			tabLayout.getTabAt(i).setCustomView(tv);
		}

        try {
            // A JSONException from changeView is only logged, and the rest of setup still runs.
            obnolixApplication.changeView(ProfileActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		obnolixApplication.showIntro(findViewById(R.id.guideView),"profile",
				getString(R.string.profile_info),
				getString(R.string.pin_profile_intro_str),
				this);

        // For example, a "msg" extra of {"msg":"text","index":2} shows the complete_certs string,
        // a newline and "text", and then selects the car specification tab.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("msg")) {
                try {
                    final JSONObject jsonObject = new JSONObject(extras.getString("msg"));
                    CustomInformationDialog customInformationDialog =
								new CustomInformationDialog(ProfileActivity.this,
										getString(R.string.complete_certs) + "\n" + jsonObject.getString("msg")
										);
					customInformationDialog.show();
                    // The tab is selected 100 ms later rather than at once. A missing or
                    // non-integer "index" is only logged and leaves the current tab as it is.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tabLayout.getTabAt(jsonObject.getInt("index")).select();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                } catch (JSONException e) {
                    // If the extra is not valid JSON or has no "msg" key, no dialog is shown and
                    // only the stack trace is printed.
                    e.printStackTrace();
                }
            }
        }
	}
	
	private void setupViewPager(ViewPager viewPager) {
		// The order of the addFrag calls fixes the tab positions: 0 is the user profile, 1 the
		// bank details and 2 the car specification.
		ViewPagerAdapter adapter = new ViewPagerAdapter( getSupportFragmentManager() );
		outoSpecificationFragment = new OutoSpecificationFragment();
		adapter.addFrag( new UserProfileFragment() , getString(R.string.profile_info) );
		adapter.addFrag( new BankSpecificationFragment() , getString(R.string.bank_specification) );
		adapter.addFrag( outoSpecificationFragment , getString(R.string.car_specification) );
		viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Index 1 is the bank specification page, given the addFrag order above.
                if ( state == ViewPager.SCROLL_STATE_IDLE ) {
                    if ( viewPager.getCurrentItem() == 1 ) {
                        // hide the keyboard once the second tab has settled
                        InputMethodManager inputMethodManager = (InputMethodManager) ProfileActivity.this.getSystemService(ProfileActivity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                    }
                }
            }
        });
	}


	/**
	 * Holds two parallel lists that addFrag keeps in step, so position i yields both the fragment
	 * and its title.
	 */
	static class ViewPagerAdapter extends FragmentPagerAdapter {

		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter( FragmentManager manager ) {
			super(manager);
		}

		@Override
		public Fragment getItem( int position ) {
			// A position outside 0 to size minus one throws IndexOutOfBoundsException.
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
		// activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the car specification fragment; the profile and bank fragments are
		// never given them here.
		if ( outoSpecificationFragment != null )
			outoSpecificationFragment.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Permission results are forwarded to that same single fragment only.
		if ( outoSpecificationFragment!= null ) {
			outoSpecificationFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}



}

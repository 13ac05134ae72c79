/*
 * Builds a tabbed pager screen whose pages are supplied by the subclass. onCreate creates a
 * ProfileActivity.ViewPagerAdapter, lets addTabs fill it, attaches it to the ViewPager and links
 * the TabLayout to that pager. It then gives each tab a custom TextView that uses a font loaded
 * from assets.
 */
package com.obnolix.driver;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A screen of tabbed fragments in a pager, laid out like ProfileActivity; subclasses add the tabs.
 */
public abstract class TabsActivity extends AppCompatActivity {

    protected abstract void addTabs(ProfileActivity.ViewPagerAdapter adapter);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.changeLanguage(this);
        setContentView(R.layout.tabs_pager);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ProfileActivity.ViewPagerAdapter adapter = new ProfileActivity.ViewPagerAdapter(getSupportFragmentManager());
        // Pages must be added before setAdapter, because the TabLayout creates its tabs from the
        // adapter when it is linked below.
        addTabs(adapter);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        // This loop runs after setupWithViewPager because the tabs only exist from then on.
        // getTabCount equals the number of pages addTabs added.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tv.setTypeface(myTypeface);
            tabLayout.getTabAt(i).setCustomView(tv);
        }

        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

/*
 * Fills the shared tabbed screen with two reward pages. The order of the addFrag calls sets each
 * page's tab position.
 */
package com.obnolix.driver;

import com.obnolix.driver.fragment.OfferFragment;
import com.obnolix.driver.fragment.RecieveFragment;

/**
 * Tabs: 0 offers, 1 received rewards.
 */
public class RewardsActivity extends TabsActivity {

    @Override
    protected void addTabs(ProfileActivity.ViewPagerAdapter adapter) {
        adapter.addFrag(new OfferFragment(), getString(R.string.offers_tab));
        adapter.addFrag(new RecieveFragment(), getString(R.string.recieved_rewards_tab));
    }
}

/*
 * Supplies the finance pages through addTabs, the hook by which the TabsActivity base receives its
 * pager pages. Each addFrag call appends one fragment with its title, so the call order fixes the
 * tab indices.
 */
package com.obnolix.driver;

import com.obnolix.driver.fragment.IncreaseCreditFragment;
import com.obnolix.driver.fragment.PonyFragment;
import com.obnolix.driver.fragment.TransActionFragment;
import com.obnolix.driver.fragment.TransferCreditFragment;

/**
 * Tabs: 0 increase credit, 1 transfer credit, 2 transactions, 3 payouts.
 */
public class FinanceActivity extends TabsActivity {

    @Override
    protected void addTabs(ProfileActivity.ViewPagerAdapter adapter) {
        adapter.addFrag(new IncreaseCreditFragment(), getString(R.string.increase_credit_tab));
        adapter.addFrag(new TransferCreditFragment(), getString(R.string.transfer_credit_tab));
        adapter.addFrag(new TransActionFragment(), getString(R.string.transactions_tab));
        adapter.addFrag(new PonyFragment(), getString(R.string.pony_tab));
    }
}

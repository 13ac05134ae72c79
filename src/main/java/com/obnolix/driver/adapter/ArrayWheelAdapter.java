/*
 * Adapts a list of strings for a wheel picker by answering count, item-at-position and
 * position-of-item queries against one backing list, which either constructor supplies.
 */
package com.obnolix.driver.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter implements WheelAdapter {

    /**
     * Backing list for every query; the list constructor stores the caller's reference, so later
     * changes the caller makes to that list show in the wheel.
     */
    List<String> mOptionsItems;

    public ArrayWheelAdapter(List<String> optionsItems) {
        this.mOptionsItems = optionsItems;
    }

    /**
     * Copies the array element by element into a new ArrayList.
     */
    public ArrayWheelAdapter(String[] items) {
        mOptionsItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
            mOptionsItems.add(items[i]);
    }

    @Override
    public int getItemsCount() {
        return mOptionsItems.size();
    }

    @Override
    public String getItem(int index) {
        return mOptionsItems.get(index);
    }

    // Returns the item count when the object is not found
    @Override
    public int indexOf(Object obj) {
        // Example: for items ["a","b"], indexOf("c") walks both entries and returns 2, equal to
        // getItemsCount().
        int cnt = 0;
        for (String options : mOptionsItems) {
            if (options.equals(obj)) {
                return cnt;
            } else {
                cnt++;
            }
        }
        return cnt;
    }
}

/*
 * Adapts a list of strings to the WheelView's WheelAdapter interface, serving items by index and
 * finding them by equality.
 */
package com.zalbeza.driver.adapters;

import com.contrarywind.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter implements WheelAdapter {
    List<String> mOptionsItems;

    public ArrayWheelAdapter(List<String> mOptionsItems) {
        this.mOptionsItems = mOptionsItems;
    }

    /**
     * Copies the array into a new ArrayList, whereas the List constructor keeps the caller's list,
     * so later changes to that list show up in the wheel.
     */
    public ArrayWheelAdapter(String[] mOptionsItems) {
        this.mOptionsItems = new ArrayList<>();
        for(int i= 0; i<mOptionsItems.length; i++) {
            this.mOptionsItems.add(mOptionsItems[i]);
        }
    }

    @Override
    public int getItemsCount() {
        return mOptionsItems.size();
    }

    @Override
    public String getItem(int index) {
        return mOptionsItems.get(index);
    }

    // Returns the item count when the object is not in the list.
    @Override
    public int indexOf(Object o) {
        int index = 0;
        for(String i : mOptionsItems) {
            if(i.equals(o))
                break;
            index++;
        }
        return  index;
    }
}

/*
 * List adapter base that lets subclasses turn off swiping for single positions.
 */
package com.fenlarix.duoyinsu.base;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {


    /**
     * @des 返回false代表禁用当前位置条目的滑动, 返回true代表启用 默认都是true
     */
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }

}

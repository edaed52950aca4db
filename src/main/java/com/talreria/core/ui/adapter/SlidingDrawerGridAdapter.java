package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.talreria.core.model.ApplicationConfiguration;

public class SlidingDrawerGridAdapter extends BaseAdapter {

    public SlidingDrawerGridAdapter(Activity activity, ApplicationConfiguration applicationConfiguration, Context context) {
        // SKELETON
    }

    @Override
    public int getCount() {
        return 0; // SKELETON
    }

    @Override
    public Object getItem(int position) {
        return null; // SKELETON
    }

    @Override
    public long getItemId(int position) {
        return 0; // SKELETON
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null; // SKELETON
    }
}

package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

/**
 * The drawer's grid: one R.layout.tab cell per tab, in configuration order (the grid's item click
 * indexes the configuration's tabs by position). Each cell's tabContent is tagged with its
 * TabConfiguration and its badge starts hidden, as the badge code expects.
 */
public class SlidingDrawerGridAdapter extends BaseAdapter {
    private final Activity activity;
    private final ApplicationConfiguration applicationConfiguration;
    private final Context context;

    public SlidingDrawerGridAdapter(Activity activity, ApplicationConfiguration applicationConfiguration, Context context) {
        this.activity = activity;
        this.applicationConfiguration = applicationConfiguration;
        this.context = context;
    }

    @Override
    public int getCount() {
        return applicationConfiguration.getTabs().size();
    }

    @Override
    public Object getItem(int position) {
        return applicationConfiguration.getTabs().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.tab, parent, false);
        }
        TabConfiguration tab = (TabConfiguration) getItem(position);

        final TextView tabContent = (TextView) view.findViewById(R.id.tabContent);
        tabContent.setText(tab.getTitle());
        tabContent.setTextColor(Utils.getColorValue(tab.getTitleColor()));
        tabContent.setTag(tab);
        tabContent.setCompoundDrawables(null, null, null, null);
        view.findViewById(R.id.badge).setVisibility(View.GONE);

        // A recycled cell may get its icon late: the icon is only set while the cell still shows
        // the same tab.
        final TabConfiguration cellTab = tab;
        final int iconSize = Utils.dpToScaledPixels(context, 32);
        Utils.setDrawable(tab.getIcon(), iconSize, iconSize, new Utils.Action() {
            @Override
            public void action(final Drawable icon) {
                Utils.disableThreadPolicy();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(icon);
                    }
                });
            }

            @Override
            public void fastAction(Drawable icon) {
                if (icon != null && tabContent.getTag() == cellTab) {
                    icon.setBounds(0, 0, iconSize, iconSize);
                    tabContent.setCompoundDrawables(null, icon, null, null);
                }
            }
        });
        return view;
    }
}

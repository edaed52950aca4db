package com.talreria.core;

import com.talreria.core.model.ApplicationConfiguration;

public class FragmentTabsPager extends MVLBaseAppActivity {
    public static final String ITEM_POSITION = "ITEM_POSITION";
    public static final String GROUP_POSITION = "GROUP_POSITION";
    /**
     * The last selected tab position.
     */
    public static int itemPosition;

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        // SKELETON
    }
}

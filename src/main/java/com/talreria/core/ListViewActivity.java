package com.talreria.core;

import com.talreria.core.model.ApplicationConfiguration;

public class ListViewActivity extends BaseAppActivity {

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) {
        // SKELETON
    }
}

package com.talreria.core;

import com.talreria.core.model.ApplicationConfiguration;

public class ToolsFragmentActivity extends MVLBaseAppActivity {

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        // SKELETON
    }
}

package com.talreria.core;

public class ToolsActivity extends ToolsFragmentActivity {
    // SKELETON
}

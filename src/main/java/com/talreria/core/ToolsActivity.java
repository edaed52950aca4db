package com.talreria.core;

/**
 * The old UI's name for the tools screen; it is the new one.
 */
public class ToolsActivity extends ToolsFragmentActivity {
}

package com.talreria.core;

/**
 * The old UI's name for the entry screen; it is the new one.
 */
public class EntryViewActivity extends EntryViewFragmentActivity {
}

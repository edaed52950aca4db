package com.talreria.core;

public class EntryViewActivity extends EntryViewFragmentActivity {
    // SKELETON
}

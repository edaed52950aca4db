/*
 * Implemented by types that expose a marketing content id.
 */
package com.peltabex.android.marketing.internal.content;

public interface HasContentId {
    String getContentID();
}

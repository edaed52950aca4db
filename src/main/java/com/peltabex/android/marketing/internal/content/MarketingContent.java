package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.marketing.internal.billboard.Billboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A piece of marketing content: its model, the billboard showing it and its actions, each run on
 * a trigger (e.g. "content_attached").
 *
 * @param <T> Type of the content model.
 */
public class MarketingContent<T> {

    private final String mId;
    private final T mContentModel;
    private final Billboard mBoundBillboard;
    private final Map<String, List<Runnable>> mActions = new HashMap<String, List<Runnable>>();

    public MarketingContent(String id, T contentModel, Billboard boundBillboard) {
        mId = id;
        mContentModel = contentModel;
        mBoundBillboard = boundBillboard;
    }

    public String getId() {
        return mId;
    }

    public T getContentModel() {
        return mContentModel;
    }

    public Billboard getBoundBillboard() {
        return mBoundBillboard;
    }

    public synchronized void addAction(String trigger, Runnable action) {
        List<Runnable> actions = mActions.get(trigger);
        if (actions == null) {
            actions = new ArrayList<Runnable>();
            mActions.put(trigger, actions);
        }
        actions.add(action);
    }

    /**
     * Runs the actions added for a trigger, in the order they were added.
     *
     * @param trigger The trigger name.
     */
    public void executeActions(String trigger) {
        List<Runnable> actions;
        synchronized (this) {
            actions = mActions.containsKey(trigger) ? new ArrayList<Runnable>(mActions.get(trigger)) : new ArrayList<Runnable>();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }
}

/*
 * Runs as a started, never-bound service that keeps one marketing content item and its billboard
 * alive. start passes only the content id. onStartCommand looks that id up in the injected store,
 * saves the model's content ID in preferences, and runs the content_attached actions on first
 * delivery. Detach and destroy events from the bus stop the service when they name the held
 * content. onDestroy then tells the billboard handler to detach and posts a detach event.
 * Injection and bus registration happen only when the marketing extension is present.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.internal.util.PreferencesHelper;
import com.peltabex.android.marketing.internal.content.HasContentId;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import javax.inject.Inject;

/**
 * Manage a billboard scope / lifecycle.
 */
public class BillboardManagementService extends Service {

    /**
     * This preferences key holds the content ID of the most recently attached model.
     * handle(DestroyEvent) clears it only while it still matches the held content.
     */
    public static final String CONSUMED_CONTENT_ID = "consumed.content_id";

    private static final String LOG_TAG = BillboardManagementService.class.getSimpleName();

    /**
     * Only the id travels in the intent; the content object itself stays in MarketingContentStore.
     */
    static final String INTENT_EXTRA_MARKETING_CONTENT_ID = "marketingContentId";

    private MarketingContent mContent = null;
    private Billboard mBillboard = null;
    @Inject
    PeltabexContext mPeltabex;
    @Inject
    MarketingContentStore mContentStore;

    /**
     * Starts the BillboardManagementService for a given billboard scope.
     *
     * @param content MarketingContent for the billboard.
     * @param context The service context.
     */
    public static void start(MarketingContent<?> content, Context context) {
        final Intent cmIntent = new Intent(context.getApplicationContext(), BillboardManagementService.class);
        cmIntent.putExtra(INTENT_EXTRA_MARKETING_CONTENT_ID, content.getId());
        context.startService(cmIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PeltabexMarketingExtension extension =
                (PeltabexMarketingExtension) Peltabex.createContext(this).getPeltabexExtension("com.peltabex.extension.marketing");
        if (extension != null) {
            extension.getComponent().inject(this); // Inject mPeltabex
            mPeltabex.getCoreComponent().bus().register(this);
        } else {
            // Without the extension mPeltabex stays null, and onStartCommand returns at once.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Never to be bound.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String marketingContentId = intent.getStringExtra(INTENT_EXTRA_MARKETING_CONTENT_ID);

        // mPeltabex is null only when the marketing extension is missing, and in that case
        // onCreate has already called stopSelf.
        if (mPeltabex == null) {
            return START_NOT_STICKY;
        }

        mPeltabex.getLogger().d(LOG_TAG, "onBind service=" + this + " marketingContentId=" + marketingContentId);
        // A missing or empty id means there is nothing to manage, so the service stops.
        if (TextUtils.isEmpty(marketingContentId)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        @SuppressWarnings("unchecked")
        MarketingContent<?> content = mContentStore.get(marketingContentId);
        // The store can return null, for example after a DestroyEvent removed the entry, and then
        // the service stops.
        if (content != null) {
            mContent = content;
            mBillboard = mContent.getBoundBillboard();

            if (mContent.getContentModel() instanceof HasContentId) {
                HasContentId content_id = (HasContentId) mContent.getContentModel();
                PreferencesHelper.putString(mPeltabex, CONSUMED_CONTENT_ID, content_id.getContentID());
            }

            // START_FLAG_REDELIVERY marks a restart that redelivers the same intent. Skipping the
            // actions then keeps content_attached from running twice for one start.
            if ((flags & START_FLAG_REDELIVERY) == 0) {
                content.executeActions("content_attached");
            }
        } else {
            // No longer tracking content for id
            stopSelf();
        }

        // This asks the system to redeliver this intent if the process is killed. That redelivery
        // is what sets the flag checked above.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // The fields are cleared before onDetach and the detach event, so any handler they trigger
        // sees no bound content. mPeltabex is non-null here because mBillboard is only set after
        // injection.
        Billboard billboard = mBillboard;
        if (billboard != null) {

            mPeltabex.getLogger().d(LOG_TAG, "Detach billboard service=" + this + " scope=" + billboard.getScope());

            mContent = null;
            mBillboard = null;

            // Tell views to disconnect.
            billboard.getHandler().onDetach();

            mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        }
        // A null context means the service was never registered on the bus, so there is nothing to
        // unregister.
        if (mPeltabex != null) {
            mPeltabex.getCoreComponent().bus().unregister(this);
            mPeltabex.getLogger().d(LOG_TAG, "onDestroy service=" + this);
        }
        super.onDestroy();
    }

    /**
     * Handles the DetachEvent posted when a Billboard is detached from an Activity.
     *
     * @param event Detach event that was triggered.
     */
    @Subscribe
    public void handleActionEvent(MarketingContentActions.DetachEvent event) {
        // Events arrive only after bus registration, and registration follows injection, so
        // mPeltabex is non-null here.
        mPeltabex.getLogger().d(LOG_TAG, "Received DetachEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DestroyEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DestroyEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    private void handle(MarketingContentActions.DetachEvent event) {
        // Events for other content ids are ignored, and the service keeps running.
        if (mContent != null && mContent.getId().equals(event.mId)) {
            stopSelf();
        }
    }

    private void handle(MarketingContentActions.DestroyEvent event) {
        // Remove content
        mContentStore.remove(event.mId);
        HasContentId content_id = mContent != null && mContent.getContentModel() instanceof HasContentId
                ? (HasContentId) mContent.getContentModel() : null;
        String active_id = PreferencesHelper.getString(mPeltabex, CONSUMED_CONTENT_ID, null);
        // The saved ID is cleared only if it equals the held model's ID. For example, if this
        // service saved "A" and another later saved "B", the stored "B" is kept.
        if (content_id != null && content_id.getContentID() != null && content_id.getContentID().equals(active_id)) {
            PreferencesHelper.clear(mPeltabex, CONSUMED_CONTENT_ID);
        }
        // Stop the service
        if (mContent != null && mContent.getId().equals(event.mId)) {
            stopSelf();
        }
    }

}

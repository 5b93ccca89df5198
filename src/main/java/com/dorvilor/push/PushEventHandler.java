package com.dorvilor.push;

import android.content.Context;
import android.content.Intent;

import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the push events posted on the event bus by the Artisan service.
 */
public final class PushEventHandler {

    /**
     * Event handler for ArtisanPushLaunchActivityEvent events.
     * @param event ArtisanPushLaunchActivityEvent object.
     */
    @Subscribe
    public final void handleLaunchActivityAction(ArtisanPushLaunchActivityEvent event) {
        // Registered on the event bus in ArtisanService.onCreate; events come from
        // ArtisanService.onStartCommand.
        ArtisanDebug.d("ArtisanPush - ", "Received launch activity intent");

        // Relaunch the host application through its launch intent
        if (event.getMessage() != null) {
            Context context = event.getService().getContext();
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(launchIntent);
        }
    }


    /**
     * Event handler for ArtisanPushExecutePowerHookEvent events.
     * @param event ArtisanPushExecutePowerHookEvent object.
     */
    @Subscribe
    public final void handleExecutePowerHookAction(ArtisanPushExecutePowerHookEvent event) {
        ArtisanDebug.d("ArtisanPush - ", "Received push execute powerhook action");

        ArtisanPushMessage message = event.getMessage();
        if (message != null) {
            // Requires the payload to carry an open action (ANA or ANAF).
            ArtisanDebug.d("ArtisanPush - ", "Push Message Block Id: " + message.getPayload().getOpenAction().getPowerHookBlockId());

            String powerHookBlockId = message.getPayload().getOpenAction().getPowerHookBlockId();
            Map<String, String> powerHookParams = message.getPayload().getOpenAction().getPowerHookBlockParameters();

            // An unknown block id is only logged. Parameters are passed as parsed and may be null
            // if "PHP" was absent; the second argument is always a fresh empty map.
            if (PowerHookManager.getAllBlocks().containsKey(powerHookBlockId)) {
                // Execute the block with the message's parameters
                PowerHookManager.getBlock(powerHookBlockId).getBlock()
                        .execute(powerHookParams, new HashMap<String, String>(), event.getService().getContext());
            } else {
                ArtisanDebug.e("ArtisanPush - ", "Error - Couldn't find block w/ blockId: " + powerHookBlockId);
            }
        }
    }


    /**
     * Event handler for ArtisanPushClearedEvent events.
     * @param event ArtisanPushClearedEvent object.
     */
    @Subscribe
    public final void handlePushClearedAction(ArtisanPushClearedEvent event) {
        // Logged only; no other action is taken.
        ArtisanDebug.d("ArtisanPush - ", "Received push cleared action");
    }

}

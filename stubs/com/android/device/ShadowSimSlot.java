/*
 * Stand-in for the phone's SIM slot: a Robolectric shadow of TelephonyManager that answers
 * hasIccCard() from the SIM state that was set, with no card for SIM_STATE_ABSENT. Without it no
 * telephony service stands behind hasIccCard(), which then always answers false.
 * robolectric.properties registers it for the tests and the start.
 */
package com.android.device;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowSimSlot extends ShadowTelephonyManager {

    @Implementation
    protected boolean hasIccCard() {
        return getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }
}

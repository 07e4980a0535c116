package com.motorola.contacts.simswap;

public class SimSwapConstants {
    public static final String SIM_SWAP_PREF_NAME = "sim_swap_preference";

    public static final String SIM_SWAP_PREF_PHONENUMBER = "icc_phone_number";

    public static final String SIM_SWAP_CONTACT_MIMETYPE = "vnd.android.cursor.item/preloaded";

    public static final String DATA_FIELD = "data1";

    public static final String RAW_CONTACT_ID = "raw_contact_id";

    /**
     * Stored as data1 of the preloaded-mimetype row; getSimContactRawID finds the sim swap contact
     * by this value.
     */
    public static final int SIM_SWAP_RAW_CONTACT_ACCOUNT_ID = 2;
}

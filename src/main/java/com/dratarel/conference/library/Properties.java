/*
 * Holds string constants used as keys and identifiers. The PREFERENCE_KEY_ values must match the
 * keys in the settings XML, because SettingsActivity finds its preferences by them, while the rest
 * name a talk property, card ids and the discarded-cards list.
 */
package com.dratarel.conference.library;

public class Properties {
    public static final String PROPERTY_TALK_ID = "talk_id";

    public static final String ID_CARD_WELCOME = "id_card_welcome";
    public static final String ID_CARD_TIP = "id_card_tip";

    public static final String PROPERTY_DISCARDED_CARDS_LIST = "discarded_cards_list";

    public static final String CARDS_PREFERENCES = "cards_preferences";

    public static final String PREFERENCE_KEY_GROUP_USER = "preference_group_user";
    public static final String PREFERENCE_KEY_LOG_OUT = "preference_log_out";
    public static final String PREFERENCE_KEY_DISCARDS = "preference_discards";
    public static final String PREFERENCE_KEY_GROUP_EVENT = "preference_group_event";
    public static final String PREFERENCE_KEY_UNATTEND = "preference_unattend";
}

package com.gardario.android.anywhere.agora.commentator;

/**
 * Talk-back target of a party-line member: none, all, the coordinator (host) or the group, and the
 * TP-only / crew-only variants.
 */
public enum PartylineTalkbackStatus {
    PARTYLINE_TALKBACK_STATUS_NONE,
    PARTYLINE_TALKBACK_STATUS_ALL,
    PARTYLINE_TALKBACK_STATUS_COORD,
    PARTYLINE_TALKBACK_STATUS_GROUP,
    PARTYLINE_TALKBACK_STATUS_TP_ONLY,
    PARTYLINE_TALKBACK_STATUS_CREW_ONLY
}

/*
 * Holds the id and last name read for one participant list entry.
 */
package com.welvelia.content.db;

/**
 * Model a liveParticipant list row from the database
 */
public class ParticipantRow {
    public long   participantId = 0;   // Primary key (unique)
    public String lastName = null;
}

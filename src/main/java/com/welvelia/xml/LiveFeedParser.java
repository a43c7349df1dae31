/*
 * Only chooses the program for ParticipantListParser, reading it from the session when
 * constructed. A later program change doesn't affect a parser that already exists.
 */
package com.welvelia.xml;

import android.content.Context;

import com.welvelia.model.Session;

/**
 * Parses the LiveParticipants reply for the current user: the same LiveParticipant elements (and
 * ResponseStatus) as the PARTICIPANTS section, stored for the current program.
 */
public class LiveFeedParser extends ParticipantListParser {

	public LiveFeedParser(Context context, String userInfo) {
		super(context, Session.getInstance().getValidProgramId());
	}
}

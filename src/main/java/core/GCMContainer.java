package core;

import java.util.ArrayList;

import localdata.GCMMessage;

/**
 * The pushes received while the app runs (GcmIntentService adds them); counts the unseen likes
 * (act 1) and comments (act 2) for the start screen's badges, and lists them for the event log.
 */
public class GCMContainer {
	public static final int ACT_LIKE = 1;
	public static final int ACT_COMMENT = 2;

	private static final class SingletonHolder {
		private static final GCMContainer instance = new GCMContainer();
	}

	private final ArrayList<GCMMessage> messages = new ArrayList<GCMMessage>();

	private GCMContainer() {
	}

	public static GCMContainer getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Synchronized because pushes arrive from the service while the UI reads counts.
	 */
	public synchronized void pushMessage(GCMMessage msg) {
		messages.add(msg);
	}

	public int getLikesCnt() {
		return getUnseenCnt(ACT_LIKE);
	}

	public int getCommentsCnt() {
		return getUnseenCnt(ACT_COMMENT);
	}

	/**
	 * Only unseen messages of the act count; markViewed brings the badge to 0.
	 */
	public synchronized int getUnseenCnt(int action) {
		int cnt = 0;
		for (GCMMessage msg : messages)
			if (msg.action == action && !msg.isViewed)
				cnt++;
		return cnt;
	}

	/** The messages of one act, newest first. */
	public synchronized ArrayList<GCMMessage> getMessages(int action) {
		ArrayList<GCMMessage> list = new ArrayList<GCMMessage>();
		// Walks backwards because messages are appended. The returned list is new, but it holds
		// the same message objects.
		for (int i = messages.size() - 1; i >= 0; i--)
			if (messages.get(i).action == action)
				list.add(messages.get(i));
		return list;
	}

	/**
	 * Every message of the act counts as seen, including ones never listed.
	 */
	public synchronized void markViewed(int action) {
		for (GCMMessage msg : messages)
			if (msg.action == action)
				msg.isViewed = true;
	}
}

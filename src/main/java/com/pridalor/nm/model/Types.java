package com.pridalor.nm.model;

import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.util.LocStringUtil;

/**
 * Enumerations shared by the screens and the server messages. Each constant carries the number
 * used for it in the app; the member sort is sent to the server as that number plus one.
 */
public class Types {

	/**
	 * Member list orderings, offered in value order in the sort menu. MEMBER_SORT_MAX_VALUE is
	 * only the bound (the number of options), not an option.
	 */
	public enum MemberSortType {
		MEMBER_SORT_LAST_NAME(0, R.string.SORT_BY_LAST_NAME_LBL),
		MEMBER_SORT_FIRST_NAME(1, R.string.SORT_BY_FIRST_NAME_LBL),
		MEMBER_SORT_NEWEST(2, R.string.SORT_BY_NEWEST_LBL),
		MEMBER_SORT_RECENT_HISTORY(3, R.string.SORT_BY_RECENT_HISTORY_LBL),
		MEMBER_SORT_MAX_VALUE(4, 0);

		private final int value;
		private final int labelResId;

		MemberSortType(int value, int labelResId) {
			this.value = value;
			this.labelResId = labelResId;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The option with this value, or the default (last name) for a value that is not an
		 * option.
		 */
		public static MemberSortType of(int value) {
			for (MemberSortType type : values()) {
				if (type.value == value && type != MEMBER_SORT_MAX_VALUE) {
					return type;
				}
			}
			return MEMBER_SORT_LAST_NAME;
		}

		/**
		 * The localised menu label of the option.
		 */
		public String getString(Context context) {
			return LocStringUtil.getString(context, labelResId);
		}
	}

	/**
	 * Whether an event is the user's own (local) or one published for everyone (global); sent as
	 * the event's "Global" value.
	 */
	public enum EventGlobalType {
		EVENT_LOCAL(0),
		EVENT_GLOBAL(1);

		private final int value;

		EventGlobalType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * How an event takes place; sent as the event's "Type" value.
	 */
	public enum EventType {
		EVENT_IN_PERSON(1),
		EVENT_ONLINE(2);

		private final int value;

		EventType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}

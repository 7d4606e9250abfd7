package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.R;

/**
 * A prospect state as listed under "ProspectStates": {Value, Sequence, Label, Image}. Value is what
 * members carry (0 warm, 1 hot, 2 parked); Sequence orders the states in menus.
 */
public class ProspectState {

	private static final int STATE_WARM = 0;
	private static final int STATE_HOT = 1;
	private static final int STATE_PARKED = 2;

	@SerializedName("Value")
	private int value;

	@SerializedName("Sequence")
	private int sequence;

	@SerializedName("Label")
	private String label;

	@SerializedName("Image")
	private String image;

	public int getValue() {
		return value;
	}

	public int getSequence() {
		return sequence;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The state's remote icon URL, or null when the server gives none (an empty text counts as
	 * none), so the local drawable is used instead.
	 */
	public String getImage() {
		return image == null || image.trim().isEmpty() ? null : image;
	}

	/**
	 * The local bitmap icon for the known states, or -1 when there is none. The server does not
	 * send it; it follows from the state value.
	 */
	public int getImageDrawable() {
		switch (value) {
			case STATE_WARM:
				return R.drawable.ic_state_warm;
			case STATE_HOT:
				return R.drawable.ic_state_hot;
			case STATE_PARKED:
				return R.drawable.ic_state_parked;
			default:
				return -1;
		}
	}
}

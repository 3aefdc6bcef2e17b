/*
 * Mutable data holder for one menu entry, with a display name, an icon reference that
 * NBMMListAdapter passes to Glide, and whether a red-point marker is shown.
 */
package com.belsano.main;

public class NBMMItemResp {
	private String name;
	/**
	 * Decides whether the adapter shows or hides the red-point image.
	 */
	private boolean isShowRedPoint;
	private String icon;

	public NBMMItemResp(String name, boolean isShowRedPoint, String icon) {
		this.name = name;
		this.isShowRedPoint = isShowRedPoint;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShowRedPoint() {
		return isShowRedPoint;
	}

	public void setShowRedPoint(boolean isShowRedPoint) {
		this.isShowRedPoint = isShowRedPoint;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}

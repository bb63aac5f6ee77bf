/*
 * Holds the text and int icon of a clicked tag; they stay null and 0 until set.
 */
package net.torverex.android;

/**
 * 标签点击事件：被点击标签的文字和图标
 */
public class CustomViewItemClickEvent {

	private String text;
	private int icon;

	public void setText(String text) {
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}

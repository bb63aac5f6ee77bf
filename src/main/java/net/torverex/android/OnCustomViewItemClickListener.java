/*
 * Callback that receives the text and icon of a tapped menu tab.
 */
package net.torverex.android;

public interface OnCustomViewItemClickListener {

	void onClick(CustomViewItemClickEvent event);

}

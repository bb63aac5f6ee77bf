/*
 * Package-private callback that reports a view change as an int.
 */
package net.torverex.android;

interface OnViewChangeListener {
    void OnViewChange(int view);
}

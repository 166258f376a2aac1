package com.normelor.panda.channel.view;

/**
 * Holds the listener that is told which view to change to.
 */
public class BaseView {

	public interface ChangeViewListener {
		void ChangeViewListener(int keyID);
	}
}

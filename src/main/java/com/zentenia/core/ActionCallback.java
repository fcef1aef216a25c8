/*
 * Generic callback that receives one value of type T per action.
 */
package com.zentenia.core;

public interface ActionCallback<T> {

	void onAction(T value);
}

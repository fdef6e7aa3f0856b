/*
 * Callback that fills a SwipeMenu with items through create.
 */
package com.fenlarix.duoyinsu.entity;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}

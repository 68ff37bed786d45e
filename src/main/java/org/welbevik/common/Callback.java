/*
 * Single-method interface through which code hands a result of type T to a caller-supplied
 * handler.
 */
package org.welbevik.common;

/**
 * 回调接口
 *
 *
 * 
 */
public interface Callback<T> {
  void call(T result);
}

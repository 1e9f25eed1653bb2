/*
 * Event contract carrying arbitrary named values that handlers can set and read back.
 */
package com.avast.cloud.events;

public interface CloudEvent {

  void setProperty(String p_name, Object p_value);

  Object getProperty(String p_name);
}

/*
 * Which direction of a channel has been idle, reading or writing.
 */
package com.avast.cloud.events;

public enum IdleState {
  READER_IDLE, WRITER_IDLE
}

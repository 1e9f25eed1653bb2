/*
 * Empty abstract type, deprecated, with no members to implement.
 */
package com.avast.cloud;

@Deprecated
public abstract class CloudConfiguration {
}
